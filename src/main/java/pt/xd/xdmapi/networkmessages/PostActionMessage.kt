/*
 * Sends a MobileAction to the server and reads the server's replies. makeDeliverable turns the
 * action into JSON, Base64-encodes it and sends it as the QUEUE parameter, together with the
 * token, after the POSTQUEUE identifier and the protocol version. parseMessage reverses that path.
 * The nested Failure and Success types are receive-only: each decodes a Base64 JSON list of
 * InboxBE along with an error or a sync version, and their outgoing methods throw
 * NotImplementedError.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import pt.xd.xdmapi.entities.InboxBE
import pt.xd.xdmapi.entities.MobileAction
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class PostActionMessage : INetworkMessage
{
    private var protocolVersion: Int = 2
    // Stays null until it is set by the constructor or by a successful decode in parseMessage.
    private var action: MobileAction? = null
    private var token : String? = null

    constructor(){}

    constructor(action: MobileAction, token : String)
    {
        this.action = action;
        this.token = token;
    }

    object Grammar
    {
        const val POST_MOBILEACTION_IDENTIFIER = "POSTQUEUE"
        // parseMessage matches the same key when reading the encoded action back.
        const val ACTION_PARAMETER = "QUEUE"
    }

    private lateinit var messageString: String
    // Returns the lateinit messageString, so it throws UninitializedPropertyAccessException if
    // makeDeliverable has not run yet.
    override fun toMessageString(): String
    {
        return messageString
    }

    override fun makeDeliverable(): DeliverableMessage
    {
        var message: DeliverableMessage = DeliverableMessage();

        //Action
        val actionAsJSon = Gson().toJson(action);
        // The JSON is encoded as UTF-8 bytes and then as Base64; for example, an action serialized
        // as {} becomes e30= followed by the newline that Base64.DEFAULT appends, and a null
        // action is serialized by Gson as the text null.
        val data = actionAsJSon.toByteArray(charset = Charsets.UTF_8);
        val actionAsBase64 = Base64.encode(data, Base64.DEFAULT);

        messageString = NetworkMessageUtils.identifyMessage(Grammar.POST_MOBILEACTION_IDENTIFIER);
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion);

        messageString += NetworkMessageUtils.addMessageParameter(Grammar.ACTION_PARAMETER, String(actionAsBase64, Charsets.UTF_8));
        // token!! throws NullPointerException when the object came from the no-argument
        // constructor and no TOKEN was parsed.
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", token!!);

        message.addMessage(PostActionMessage::class.java, this);
        return message
    }

    override fun parseMessage(messageToParse: String): INetworkMessage?
    {
        var arguments = NetworkMessageUtils.getMessageParameters(messageToParse);

        var rawAction = "";
        for (arg in arguments)
        {
            val parsedKeyValue : Pair<String,String>
            try
            {
                parsedKeyValue = NetworkMessageUtils.getMessageKeyValue(arg);
            }
            catch (e : Exception){ continue }//continue si non vale a pena avisar

            when(parsedKeyValue.first)
            {
                "PROTOCOLVERSION"   -> { protocolVersion = Integer.parseInt(parsedKeyValue.second) }
                "TOKEN"             -> { token = parsedKeyValue.second }
                Grammar.ACTION_PARAMETER   -> { rawAction = parsedKeyValue.second }
            }
        }

        // With no QUEUE parameter, a fresh instance is returned instead of this, so any TOKEN and
        // PROTOCOLVERSION just parsed are dropped and both action and token are null.
        if(rawAction.isEmpty())
        {
            return PostActionMessage()//Ignore this action
        }

        try
        {//Is it base64?
            // A string that is not valid Base64, or JSON that Gson cannot map to MobileAction, is
            // caught below; action stays null, while token and protocolVersion keep their parsed
            // values.
            val data = Base64.decode(rawAction, Base64.DEFAULT);
            //MobileAction
            val actionAsJson = String(data, charset = Charsets.UTF_8);
            action = Gson().fromJson<MobileAction>(actionAsJson, MobileAction::class.java)
        }
        catch (e : Exception)
        {
            e.printStackTrace()
        }
        return this;
    }

    //region Success
    /*
SAMPLE MESSAGE
QUEUESYNCSUCCESS/PROTOCOLVERSION={Protocol_Version}/SYNCVERSION={Sync_Version}
    /MESSAGES={base64(json(messages<InboxBE>))}
    */
    //endregion


    //region Report Failure
    class Failure : INetworkMessage
    {
        object Grammar
        {
            const val ACTION_SYNC_FAILURE_IDENTIFIER = "QUEUESYNCFAILED"
        }
        // Null when MESSAGES is absent or cannot be decoded.
        var messages : java.util.ArrayList<InboxBE>? = null
        var errorId: Int = 0
        var errorDescription: String? = null

        // These replies are only received, so building them for sending throws.
        override fun toMessageString() = throw NotImplementedError()
        override fun makeDeliverable() = throw NotImplementedError()

        override fun parseMessage(messageToParse: String): INetworkMessage?
        {
            val arguments = NetworkMessageUtils.getMessageParameters(messageToParse)

            var rawMessages = ""
            for (arg in arguments)
            {
                // Unlike the outer parser, an exception from splitting a key and value is not
                // caught here and ends parseMessage.
                val parsedKeyValue = NetworkMessageUtils.getMessageKeyValue(arg)
                // A non-numeric ERRORID becomes 1100; ERRORDESCRIPTION is Base64 of UTF-8 text and
                // stays null if it fails to decode.
                when (parsedKeyValue.first)
                {
                    "ERRORID" -> errorId = try{Integer.parseInt(parsedKeyValue.second)}catch (e : Exception){1100}
                    "ERRORDESCRIPTION" ->
                    {
                        try
                        {
                            val data = Base64.decode(parsedKeyValue.second, Base64.DEFAULT);
                            errorDescription = String(data, charset = Charsets.UTF_8);
                        }
                        catch (e : Exception){ e.printStackTrace() }
                    }
                    "MESSAGES" -> rawMessages = parsedKeyValue.second
                }
            }

            // Without MESSAGES the parse ends here, keeping any error id and description already
            // read.
            if(rawMessages.isEmpty())
                return this;

            try
            {//Is it base64?
                val data = Base64.decode(rawMessages, Base64.DEFAULT);
                //List<InboxBE>
                val listJson = String(data, charset = Charsets.UTF_8);
                // The pattern ends in z, so any Date fields of InboxBE must carry a time zone
                // after the seconds; Success uses the same pattern without it.
                val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssz").create()
                // The anonymous TypeToken subclass keeps the full ArrayList<InboxBE> type, which a
                // plain class literal would lose to erasure.
                val list = object : TypeToken<java.util.ArrayList<InboxBE>>() {}.type
                messages = gson.fromJson<java.util.ArrayList<InboxBE>>(listJson, list)
            }
            catch (e : Exception){ e.printStackTrace() }
            return this;
        }
        companion object
        {
            fun parse(networkMessage: String): Failure
            {
                return Failure().parseMessage(networkMessage) as Failure
            }
        }
    }
    //endregion

    //region Report Success
    class Success : INetworkMessage
    {
        object Grammar
        {
            const val ACTION_SYNC_COMPLETED_IDENTIFIER = "QUEUESYNCSUCCESS"
        }
        var messages : java.util.ArrayList<InboxBE>? = null
        // Stays 0 when SYNCVERSION is missing or not numeric, since the parse error is only
        // printed.
        var syncVersion: Int = 0

        override fun toMessageString() = throw NotImplementedError()
        override fun makeDeliverable() = throw NotImplementedError()

        override fun parseMessage(messageToParse: String): INetworkMessage?
        {
            val arguments = NetworkMessageUtils.getMessageParameters(messageToParse)

            var rawMessages = ""
            for (arg in arguments)
            {
                // As in Failure, a parameter that cannot be split throws from here.
                val parsedKeyValue = NetworkMessageUtils.getMessageKeyValue(arg);
                when (parsedKeyValue.first)
                {
                    "SYNCVERSION" ->
                    {
                        try { syncVersion = Integer.parseInt(parsedKeyValue.second) }
                        catch (e : Exception){ e.printStackTrace() }
                    }

                    "MESSAGES" -> rawMessages = parsedKeyValue.second
                }
            }

            if(rawMessages.isEmpty())
                return this;

            try
            {//Is it base64?
                val data = Base64.decode(rawMessages, Base64.DEFAULT);
                //List<InboxBE>
                val listJson = String(data, charset = Charsets.UTF_8);
                // No zone in this pattern, so date strings in the list end at the seconds.
                val gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                val list = object : TypeToken<java.util.ArrayList<InboxBE>>() {}.type
                messages = gson.fromJson<java.util.ArrayList<InboxBE>>(listJson, list)
            }
            catch (e : Exception){ e.printStackTrace() }

            return this;
        }

        companion object
        {
            fun parse(networkMessage: String): Success
            {
                return Success().parseMessage(networkMessage) as Success
            }
        }
    }
    //endregion

    companion object {
        fun parse(networkMessage: String): PostActionMessage
        {
            // parseMessage returns either this or a new PostActionMessage, so the cast succeeds in
            // both cases.
            return PostActionMessage().parseMessage(networkMessage) as PostActionMessage
        }
    }
}
