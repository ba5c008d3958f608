/*
 * Sends and receives inbox messages as a Base64 JSON list of InboxBE with a token. makeDeliverable
 * serializes the list and appends it after the message identifier and protocol version, with the
 * token last, into messageString, which toMessageString returns. parseMessage reads the parameters
 * back and rebuilds the list through a TypeToken. Call makeDeliverable before toMessageString,
 * because messageString is only assigned there.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import pt.xd.xdmapi.entities.InboxBE
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class PostInboxMessage : INetworkMessage {
    /**
     * Reading this before makeDeliverable throws UninitializedPropertyAccessException.
     */
    private lateinit var messageString: String
    /**
     * Nullable so the no-argument constructor and parsing can leave it unset.
     */
    private var token: String? = null
    private var messages: ArrayList<InboxBE>? = null

    // Internal
    private var protocolVersion = 1

    internal object Grammar {
        const val POST_INBOX_IDENTIFIER = "POSTINBOX"
        const val MESSAGES_PARAMETER = "MESSAGES"
        const val INBOX_SYNC_COMPLETED = "POSTINBOXSYNCSUCCESS"
        const val INBOX_SYNC_FAILED = "POSTINBOXSYNCFAILED"
    }

    /**
     * Leaves messages and token null; parse uses it before filling them.
     */
    constructor()

    constructor(messages: ArrayList<InboxBE>, token: String) {
        this.messages = messages
        this.token = token
    }

    override fun toMessageString(): String {
        return messageString
    }

    override fun makeDeliverable(): DeliverableMessage {
        val deliverableMessage = DeliverableMessage()
        // Gson turns a null list into the text "null", so an unfilled instance still produces a
        // value.
        val content = Gson().toJson(messages)

        // Construct raw string
        messageString = NetworkMessageUtils.identifyMessage(Grammar.POST_INBOX_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        // Base64.DEFAULT adds line breaks to long output.
        messageString += NetworkMessageUtils.addMessageParameter(
                Grammar.MESSAGES_PARAMETER,
                String(Base64.encode(content.toByteArray(), Base64.DEFAULT))
        )
        // token is passed as held, so it may be null here.
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", token)

        // Passes this instance, with its runtime class, to the deliverable.
        deliverableMessage.addMessage(this::class.java, this)

        return deliverableMessage
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {

        // Get the parameters
        val parameters = NetworkMessageUtils.getMessageParameters(messageToParse)

        // To save the messages string
        var messagesBase64 = ""

        // Start going through the parameters
        for (parameter in parameters) {
            // Safe request to get parameter and value
            var key = ""
            var value = ""
            try {
                val keyValue = NetworkMessageUtils.getMessageKeyValue(parameter)
                key = keyValue.first
                value = keyValue.second
            }catch (e: Exception){
                // A parameter whose key and value cannot be read is skipped.
                continue
            }

            // Switch over the parameters
            when (key) {
                // The last MESSAGES parameter wins; unknown keys are ignored.
                Grammar.MESSAGES_PARAMETER -> messagesBase64 = value
               "PROTOCOLVERSION" -> protocolVersion = value.toInt()
               "TOKEN" -> token = value
            }
        }

        // Return if there are no messages
        if (messagesBase64.isEmpty()) return this

        // Create an object from the base64
        try {
            val messagesString = String(Base64.decode(messagesBase64, Base64.DEFAULT))
            // The TypeToken keeps the InboxBE element type at runtime for Gson.
            messages = Gson().fromJson(messagesString, object : TypeToken<ArrayList<InboxBE>>() {}.type)
        }catch (e: Exception){
            // Failures are printed, and messages keeps its previous value.
            e.printStackTrace()
        }

        return this
    }

    companion object {
        fun parse(networkMessage: String): PostInboxMessage {
            // The cast holds because parseMessage returns this.
            return PostInboxMessage().parseMessage(networkMessage) as PostInboxMessage
        }
    }
}
