/*
 * Carries a MobileBoard from client to server as a text message with a user id and token, and
 * reads one back. The constructor that takes data, followed by makeDeliverable, produces the
 * message. The board becomes Base64 of its Gson JSON, the parameters are appended to
 * messageString, and this object is wrapped in a DeliverableMessage. parse fills an empty instance
 * from received text, and toMessageString works only after makeDeliverable has run.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import com.google.gson.Gson
import pt.xd.xdmapi.entities.MobileBoard
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class PostMobileBoardMessage : INetworkMessage {
    /**
     * lateinit and written only in makeDeliverable, so toMessageString must come after that call.
     */
    private lateinit var messageString: String
    private var protocolVersion: Int = 1
    private var board: MobileBoard? = null
    /**
     * Stays 0 until set by the data constructor or by a USERID parameter.
     */
    private var userId: Int = 0
    private var token: String? = null

    constructor(){}

    override fun parseMessage(messageToParse: String): INetworkMessage {
        var board64enc: String = ""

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
                Grammar.MOBILE_BOARD_PARAMETER -> board64enc = keyvalue.second
                "USERID" -> userId = keyvalue.second.toInt()
                "TOKEN" -> token = keyvalue.second
                "PROTOCOLVERSION" -> protocolVersion = keyvalue.second.toInt()
            }
        }

        // Without a MOBILEBOARD value, board stays null and the other fields are kept as parsed.
        if (board64enc.isEmpty())
            return this

        // A Base64 or JSON failure is only printed; board stays null and this is still returned.
        try {
            val boardJsonBi: ByteArray = Base64.decode(board64enc, 0)
            val boardJson: String = String(boardJsonBi)
            board = Gson().fromJson(boardJson, MobileBoard::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return this
    }

    constructor(board: MobileBoard, userId: Int, token: String) {
        this.board = board
        this.userId = userId
        this.token = token
    }

    override fun toMessageString(): String {
        return messageString
    }

    override fun makeDeliverable(): DeliverableMessage {
        val deliverableMessage = DeliverableMessage()

        // Board JSON becomes UTF-8 bytes, then Base64.DEFAULT text for the MOBILEBOARD parameter.
        val itemJson: String = Gson().toJson(this.board)

        val itemJsonBi: ByteArray = itemJson.toByteArray(Charsets.UTF_8)

        val document64enc: ByteArray = Base64.encode(itemJsonBi, 0)

        // Parts are appended in this order: identifier, protocol version, MOBILEBOARD, USERID,
        // TOKEN.
        messageString = NetworkMessageUtils.identifyMessage(Grammar.POST_MOBILE_BOARD_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.MOBILE_BOARD_PARAMETER, String(document64enc, Charsets.UTF_8))
        messageString += NetworkMessageUtils.addMessageParameter("USERID", this.userId)
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", this.token)

        deliverableMessage.addMessage(PostMobileBoardMessage::class.java, this)
        return deliverableMessage
    }

    companion object {
        fun parse(networkMessage: String): PostMobileBoardMessage {
            // The cast holds because parseMessage returns this.
            return PostMobileBoardMessage().parseMessage(networkMessage) as PostMobileBoardMessage
        }
    }

    object Grammar {
        const val POST_MOBILE_BOARD_IDENTIFIER = "POSTMOBILEBOARD"
        const val MOBILE_BOARD_PARAMETER = "MOBILEBOARD"
        const val MOBILE_BOARD_SYNC_FAILED = "MOBILEBOARDSYNCFAILED"
        const val MOBILE_BOARD_SYNC_COMPLETED = "MOBILEBOARDSYNCSUCCESS"
    }
}
