/*
 * Carries a list of online order confirmations plus a token in the POSTONLINEORDERCONFIRMATIONS
 * text message. To send, makeDeliverable turns the list into JSON with Gson, Base64-encodes it
 * under CONFIRMATIONS, builds messageString and wraps this instance. To receive, parseMessage
 * reads the parameters into the receiver and decodes the list back into confirmations. Both paths
 * use the same protocolVersion and token fields, and toMessageString works only after
 * makeDeliverable has assigned messageString.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import pt.xd.xdmapi.entities.OnlineOrderConfirmationInfo
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class PostOnlineOrderConfirmations : INetworkMessage {
    private var protocolVersion = 1
    private lateinit var messageString: String
    private var confirmations: ArrayList<OnlineOrderConfirmationInfo>? = null
    private var token: String? = null

    object Grammar {
        const val POST_ONLINE_ORDER_IDENTIFIER = "POSTONLINEORDERCONFIRMATIONS"
        const val CONFIRMATIONS_PARAMETER = "CONFIRMATIONS"
        const val ONLINE_ORDER_COMPLETED = "POSTONLINEORDERCOMPLETED"
        const val ONLINE_ORDER_FAILED = "POSTONLINEORDERFAILED"
    }

    constructor() {}
    constructor(
        confirmations: ArrayList<OnlineOrderConfirmationInfo>,
        token: String
    ) {
        this.confirmations = confirmations
        this.token = token
    }

    override fun toMessageString(): String {
        return messageString
    }

    override fun makeDeliverable(): DeliverableMessage {
        val deliverableMessage = DeliverableMessage()
        // A null list is written as the JSON text "null" and an empty list as "[]".
        val json = Gson().toJson(confirmations)
        val encodedJson = Base64.encode(json.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        messageString = NetworkMessageUtils.identifyMessage(Grammar.POST_ONLINE_ORDER_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.CONFIRMATIONS_PARAMETER, String(encodedJson, Charsets.UTF_8))
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", token)
        deliverableMessage.addMessage(PostOnlineOrderConfirmations::class.java, this)
        return deliverableMessage
    }

    /**
     * Parameters that fail key/value splitting are skipped, unrecognised keys are ignored, and a
     * later duplicate overwrites an earlier one. A non-numeric PROTOCOLVERSION throws
     * NumberFormatException to the caller.
     */
    override fun parseMessage(messageToParse: String): INetworkMessage {
        val parameters = NetworkMessageUtils.getMessageParameters(messageToParse)
        var order = ""
        for (parameter in parameters) {
            val keyValuePair: Pair<String, String>
            try {
                keyValuePair = NetworkMessageUtils.getMessageKeyValue(parameter)
            } catch (e: Exception) {
                continue
            }
            when (keyValuePair.first) {
                Grammar.CONFIRMATIONS_PARAMETER -> order = keyValuePair.second
                "TOKEN" -> token = keyValuePair.second
                "PROTOCOLVERSION" -> protocolVersion = keyValuePair.second.toInt()
            }
        }
        // Without a CONFIRMATIONS value, no decoding happens and confirmations keeps its previous
        // value.
        if (order.isEmpty()) {
            return this
        }
        // A Base64 or JSON failure is only printed. Confirmations stays as it was and the instance
        // is still returned.
        try {
            val data = Base64.decode(order, Base64.DEFAULT)
            order = String(data, Charsets.UTF_8)
            // The TypeToken keeps the element type that erasure would drop. Gson can then build
            // OnlineOrderConfirmationInfo objects instead of generic maps.
            val list = object : TypeToken<ArrayList<OnlineOrderConfirmationInfo>>() {}.type
            confirmations = Gson().fromJson<Any>(
                order,
                list
            ) as ArrayList<OnlineOrderConfirmationInfo>?
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    companion object {
        fun parse(networkMessage: String): PostOnlineOrderConfirmations {
            return PostOnlineOrderConfirmations().parseMessage(networkMessage) as PostOnlineOrderConfirmations
        }
    }
}
