/*
 * Converts a mobile user record to and from the text wire message for the POSTMOBILEUSER request.
 * makeDeliverable turns the user into JSON with Gson and Base64-encodes it. It appends that text,
 * the protocol version, the user id and the token to messageString, then wraps this instance in a
 * DeliverableMessage. parseMessage fills the receiver's fields from a received string and returns
 * that same instance. Only makeDeliverable sets messageString, so toMessageString must be called
 * after it.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64

import com.google.gson.Gson

import pt.xd.xdmapi.entities.MobileUser
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class PostMobileUserMessage : INetworkMessage {
    private var protocolVersion = 1
    /**
     * Lateinit and assigned only by makeDeliverable, so reading it on a new or parsed instance
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var messageString: String
    var user: MobileUser? = null
    var userId = 0
    var token: String? = null

    object Grammar {
        const val POST_MOBILE_USER_IDENTIFIER = "POSTMOBILEUSER"
        const val MOBILE_USER_PARAMETER = "MOBILEUSER"
        const val MOBILE_USER_SYNC_COMPLETED = "MOBILEUSERSYNCSUCCESS"
        const val MOBILE_USER_SYNC_FAILED = "MOBILEUSERSYNCFAILED"
    }

    constructor() {}
    constructor(user: MobileUser, userId: Int, token: String) {
        this.user = user
        this.userId = userId
        this.token = token
    }

    override fun toMessageString(): String {
        return messageString
    }

    override fun makeDeliverable(): DeliverableMessage {
        val deliverableMessage = DeliverableMessage()
        // Gson writes a null user as the JSON text "null", which parses back to a null user.
        val json = Gson().toJson(user)
        val encodedJson = Base64.encode(json.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        messageString = NetworkMessageUtils.identifyMessage(Grammar.POST_MOBILE_USER_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.MOBILE_USER_PARAMETER, String(encodedJson, Charsets.UTF_8))
        messageString += NetworkMessageUtils.addMessageParameter("USERID", userId)
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", token)
        deliverableMessage.addMessage(PostMobileUserMessage::class.java, this)
        return deliverableMessage
    }

    /**
     * Parameters that fail key/value splitting are skipped, unknown keys are ignored, and a
     * repeated key keeps its last value. A non-numeric USERID or PROTOCOLVERSION throws
     * NumberFormatException to the caller, because toInt runs outside any try.
     */
    override fun parseMessage(messageToParse: String): INetworkMessage {
        val parameters = NetworkMessageUtils.getMessageParameters(messageToParse)
        var mobileClient = ""
        for (parameter in parameters) {
            val keyValuePair: Pair<String, String>
            try {
                keyValuePair = NetworkMessageUtils.getMessageKeyValue(parameter)
            } catch (e: Exception) {
                continue
            }
            when (keyValuePair.first) {
                "USERID" -> userId = keyValuePair.second.toInt()
                Grammar.MOBILE_USER_PARAMETER -> mobileClient = keyValuePair.second
                "TOKEN" -> token = keyValuePair.second
                "PROTOCOLVERSION" -> protocolVersion = keyValuePair.second.toInt()
            }
        }
        // With no MOBILEUSER value, user keeps what it held, which is null on a new instance.
        if (mobileClient.isEmpty()) {
            return this
        }
        // Bad Base64 or JSON is only printed. User is left unchanged and the partly filled
        // instance is still returned.
        try {
            val data = Base64.decode(mobileClient, Base64.DEFAULT)
            mobileClient = String(data, Charsets.UTF_8)
            user = Gson().fromJson(mobileClient, MobileUser::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    companion object {
        fun parse(networkMessage: String): PostMobileUserMessage {
            return PostMobileUserMessage().parseMessage(networkMessage) as PostMobileUserMessage
        }
    }
}
