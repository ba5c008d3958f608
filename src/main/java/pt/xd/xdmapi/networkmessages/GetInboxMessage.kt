/*
 * Builds and reads the inbox request. makeDeliverable joins the GETINBOX identifier, the protocol
 * version, the user id and the token into messageString, then wraps this object in a
 * DeliverableMessage. parse and parseMessage fill the same fields back from a received string.
 * toMessageString works only after makeDeliverable has run.
 */
package pt.xd.xdmapi.networkmessages

import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class GetInboxMessage : INetworkMessage
{
    // Starts at 2 for outgoing requests; a received PROTOCOLVERSION overwrites it.
    private var protocolVersion: Int = 2
    private var userId: Int = 0
    // Set by the two-argument constructor or by a TOKEN parameter; makeDeliverable reads it, so
    // calling it before either throws UninitializedPropertyAccessException.
    lateinit var token : String

    constructor(){}
    constructor(userId: Int, token: String) {
        this.userId = userId;
        this.token = token;
    }

    /*
        SAMPLE MESSAGE
        GETINBOX/PROTOCOLVERSION={Protocol_Version}/USERID={user_id}/TOKEN={user_token}
     */

    object Grammar {
        const val GET_INBOX_IDENTIFIER = "GETINBOX"
    }

    companion object {
        fun parse(networkMessage: String): GetInboxMessage {
            // parseMessage returns this, so the cast succeeds; a non-numeric USERID or
            // PROTOCOLVERSION throws NumberFormatException out of parse.
            return GetInboxMessage().parseMessage(networkMessage) as GetInboxMessage;
        }
    }

    private lateinit var messageString: String
    override fun toMessageString(): String?
    {
        return messageString
    }

    override fun makeDeliverable(): DeliverableMessage
    {
        var message: DeliverableMessage = DeliverableMessage();

        // Assigned with = rather than +=, so each call rebuilds the string instead of appending to
        // an earlier one.
        messageString = NetworkMessageUtils.identifyMessage(Grammar.GET_INBOX_IDENTIFIER);

        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion);

        messageString += NetworkMessageUtils.addMessageParameter("USERID", this.userId);
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", this.token);

        message.addMessage(GetInboxMessage::class.java,this);
        return message;
    }


    override fun parseMessage(messageToParse: String): INetworkMessage?
    {
        var arguments = NetworkMessageUtils.getMessageParameters(messageToParse);

        for (arg in arguments)
        {
            var parsedKeyValue : Pair<String,String>
            try {
                parsedKeyValue = NetworkMessageUtils.getMessageKeyValue(arg);
            }
            catch (e : Exception){ continue }//continue si non vale a pena avisar

            // Unknown keys are ignored and a repeated key keeps its last value, e.g. USERID=42
            // then USERID=7 leaves userId at 7.
            when(parsedKeyValue.first)
            {
                "USERID"        -> { userId = Integer.parseInt(parsedKeyValue.second) }
                "TOKEN"         -> { token = parsedKeyValue.second }
                "PROTOCOLVERSION"         -> { protocolVersion = Integer.parseInt(parsedKeyValue.second) }
            }
        }
        return this;
    }


}
