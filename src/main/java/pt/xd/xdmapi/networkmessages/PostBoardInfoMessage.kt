/*
 * Builds and reads the board-info message. makeDeliverable turns boardInfo into JSON with Gson,
 * Base64-encodes it, and appends it after the message identifier and protocol version, with the
 * token last, into messageString. It then hands itself to a DeliverableMessage. parseMessage
 * reverses this: it collects key/value parameters, keeps the token and version, and decodes the
 * Base64 JSON back into boardInfo. toMessageString only returns what makeDeliverable built, so it
 * must be called after it.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64

import com.google.gson.Gson

import pt.xd.xdmapi.entities.BoardInfo
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class PostBoardInfoMessage : INetworkMessage {
    /**
     * Assigned only in makeDeliverable; reading it first through toMessageString throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var messageString: String
    lateinit var token: String
    lateinit var boardInfo: BoardInfo

    // Internal
    private var protocolVersion = 1

    internal object Grammar {
        const val POST_BOARD_CONTENT_IDENTIFIER = "POSTBOARDCONTENT"
        const val BOARD_INFO_PARAMETER = "BOARDINFO"
    }

    /**
     * Leaves token and boardInfo uninitialized so parseMessage can fill them from a received
     * string.
     */
    constructor()

    constructor(boardInfo: BoardInfo, token: String) {
        this.boardInfo = boardInfo
        this.token = token
    }

    override fun toMessageString(): String {
        return messageString
    }

    override fun makeDeliverable(): DeliverableMessage {
        val deliverableMessage = DeliverableMessage()
        // Throws if boardInfo was never set, because the lateinit property is read here.
        val content = Gson().toJson(boardInfo)

        // Construct raw string
        messageString = NetworkMessageUtils.identifyMessage(Grammar.POST_BOARD_CONTENT_IDENTIFIER)
        // The identifier comes first, then the parameters are appended in this order: version,
        // board info, token.
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(
                Grammar.BOARD_INFO_PARAMETER,
                String(Base64.encode(content.toByteArray(), Base64.DEFAULT))
        )
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", token)

        // Passes this instance, with its runtime class, to the deliverable, which carries the
        // message built above.
        deliverableMessage.addMessage(this::class.java, this)
        return deliverableMessage
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {

        // Get the parameters
        val parameters = NetworkMessageUtils.getMessageParameters(messageToParse)

        // To save the board info string
        var boardInfoBase64 = ""

        // Start going through the parameters
        for (parameter in parameters) {
            // Safe request to get parameter and value
            val key: String
            val value: String
            try {
                // A parameter that cannot be split into key and value is skipped instead of
                // failing the whole parse.
                val keyValue = NetworkMessageUtils.getMessageKeyValue(parameter)
                key = keyValue.first
                value = keyValue.second
            }catch (e: Exception){
                continue
            }

            // Switch over the parameters
            when (key) {
                // A later BOARDINFO parameter overwrites an earlier one, and keys not listed here
                // are ignored.
                Grammar.BOARD_INFO_PARAMETER -> boardInfoBase64 = value
                "PROTOCOLVERSION" -> protocolVersion = value.toInt()
                "TOKEN" -> token = value
            }
        }

        // Return if there is no board info
        if (boardInfoBase64.isEmpty()) return this

        // Create an object from the base64
        try {
            // Bad Base64 or malformed JSON is caught and printed, and boardInfo keeps its previous
            // state.
            val boardInfoString = String(Base64.decode(boardInfoBase64, Base64.DEFAULT))
            boardInfo = Gson().fromJson(boardInfoString, BoardInfo::class.java)
        }catch (e: Exception){
            e.printStackTrace()
        }

        return this
    }

    companion object {
        /**
         * Builds an empty instance and fills it from the string; the cast holds because
         * parseMessage returns this.
         */
        fun parse(networkMessage: String): PostBoardInfoMessage {
            return PostBoardInfoMessage().parseMessage(networkMessage) as PostBoardInfoMessage
        }
    }

}
