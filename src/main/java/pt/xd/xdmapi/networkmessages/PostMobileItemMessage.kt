/*
 * Carries a MobileItem from client to server as a text message and reads one back. The item is
 * sent either with a user id and token, or with a user id and a MobileServerIdentifier.
 * makeDeliverable turns both the item and the identifier into Base64 of Gson JSON, appends every
 * parameter to messageString and wraps this object in a DeliverableMessage. parse fills an empty
 * instance from received text, reading item, user id, token and protocol version but not the
 * identifier. toMessageString works only after makeDeliverable.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import com.google.gson.Gson
import pt.xd.xdmapi.entities.MobileItem
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class PostMobileItemMessage: INetworkMessage {
    /**
     * lateinit and written only in makeDeliverable, so toMessageString must come after that call.
     */
    private lateinit var messageString: String
    private var protocolVersion: Int = 1
    private var item: MobileItem? = null
    private var userId: Int = 0
    /**
     * Null when the instance is built with the identifier constructor.
     */
    private var token: String? = null
    /**
     * Null when the instance is built with the token constructor; only a constructor sets it,
     * never parseMessage.
     */
    private var identifier: MobileServerIdentifier? = null

    constructor(){}

    override fun parseMessage(messageToParse: String): INetworkMessage {
        var item64enc: String = ""

        // Parameters that cannot be split are skipped; a repeated key keeps its last value.
        val parameters = NetworkMessageUtils.getMessageParameters(messageToParse)
        for (param: String in parameters) {
            var keyvalue: Pair<String, String>? = null
            try {
                keyvalue = NetworkMessageUtils.getMessageKeyValue(param)
            } catch (ex: Exception) {
                continue
            }

            when (keyvalue.first) {
                Grammar.MOBILE_ITEM_PARAMETER -> item64enc = keyvalue.second
                "USERID" -> userId = keyvalue.second.toInt()
                "TOKEN" -> token = keyvalue.second
                "PROTOCOLVERSION" -> protocolVersion = keyvalue.second.toInt()
            }
        }

        // No MOBILEITEM value leaves item null and returns the other parsed fields.
        if (item64enc.isEmpty())
            return this

        // A failed Base64 or JSON decode is only printed; item stays null and this is still
        // returned.
        try {
            val itemJsonBi: ByteArray = Base64.decode(item64enc, 0)
            val itemJson: String = String(itemJsonBi)
            item = Gson().fromJson(itemJson, MobileItem::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return this
    }

    /******************************************
     * It will send an Item message
     *****************************************/
    constructor(item: MobileItem, userId: Int, token: String) {
        this.item = item
        this.userId = userId
        this.token = token
    }

    /******************************************
     * It will send an Item message with a server identifier
     *****************************************/
    constructor(item: MobileItem, userId: Int, identifier: MobileServerIdentifier) {
        this.item = item
        this.userId = userId
        this.identifier = identifier
    }

    override fun toMessageString(): String {
        return messageString
    }

    override fun makeDeliverable(): DeliverableMessage {
        val deliverableMessage = DeliverableMessage()

        // The item and the identifier each become Gson JSON, then UTF-8 bytes, then Base64.DEFAULT
        // text.
        val itemJson: String = Gson().toJson(this.item)
        val itemJsonBi: ByteArray = itemJson.toByteArray(Charsets.UTF_8)
        val item64enc: ByteArray = Base64.encode(itemJsonBi, 0)
        // With identifier null, Gson writes the text null, so SERVERIDENTIFIER then carries the
        // Base64 of that four-character string.
        val identifierJson: String = Gson().toJson(identifier)
        val identifierJsonBi: ByteArray = identifierJson.toByteArray(Charsets.UTF_8)
        val identifier64enc: ByteArray = Base64.encode(identifierJsonBi, 0)

        // Order is identifier, protocol version, MOBILEITEM, USERID, TOKEN, SERVERIDENTIFIER;
        // every parameter is added whichever constructor was used.
        messageString = NetworkMessageUtils.identifyMessage(Grammar.POST_MOBILE_ITEM_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.MOBILE_ITEM_PARAMETER, String(item64enc, Charsets.UTF_8))
        messageString += NetworkMessageUtils.addMessageParameter("USERID", this.userId)
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", this.token)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.SERVER_IDENTIFIER, String(identifier64enc, Charsets.UTF_8))

        deliverableMessage.addMessage(PostMobileItemMessage::class.java, this)
        return deliverableMessage
    }

    companion object {
        fun parse(networkMessage: String): PostMobileItemMessage {
            // The cast holds because parseMessage returns this.
            return PostMobileItemMessage().parseMessage(networkMessage) as PostMobileItemMessage
        }
    }

    object Grammar {
        const val POST_MOBILE_ITEM_IDENTIFIER = "POSTMOBILEITEM"
        const val MOBILE_ITEM_PARAMETER = "MOBILEITEM"
        const val MOBILE_ITEM_SYNC_FAILED = "MOBILEITEMSYNCFAILED"
        const val MOBILE_ITEM_SYNC_COMPLETED = "MOBILEITEMSYNCSUCCESS"
        /**
         * Key of the Base64 identifier parameter that makeDeliverable writes.
         */
        const val SERVER_IDENTIFIER = "SERVERIDENTIFIER"
    }
}
