/*
 * Builds and reads a board-content request keyed by board id, request type, user id and token.
 * makeDeliverable concatenates the identifier, protocol version and each parameter into
 * messageString, then wraps this object in a DeliverableMessage, and toMessageString returns that
 * cached string. parseMessage goes the other way and fills the same fields from a received string,
 * and the companion parse runs it on a fresh instance.
 */
package pt.xd.xdmapi.networkmessages

import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class GetBoardInfoMessage : INetworkMessage
{
    // Set only by makeDeliverable, so calling toMessageString before it throws
    // UninitializedPropertyAccessException.
    private lateinit var messageString : String
    private var protocolVersion : Int = 1
    // Nullable because parsing uses toLongOrNull: a BOARDID that is not a valid Long stores null,
    // and makeDeliverable then throws at the !! on it.
    private var boardId : Long? = 0L
    private var type : Int = 0
    private var userId : Int = 0
    private var token : String? = null

    constructor()

    constructor(boardId : Long, type : Int, userId : Int, token : String)
    {
        this.boardId = boardId
        this.type = type
        this.userId = userId
        this.token = token
    }

    override fun toMessageString(): String
    {
        return this.messageString
    }

    override fun makeDeliverable(): DeliverableMessage
    {
        val message = DeliverableMessage()
        this.messageString = NetworkMessageUtils.identifyMessage(Grammar.GET_BOARD_CONTENT_IDENTIFIER)
        this.messageString += NetworkMessageUtils.addProtocolVersion(this.protocolVersion)
        this.messageString += NetworkMessageUtils.addMessageParameter(Grammar.BOARD_ID_PARAMETER, this.boardId!!.toString())
        this.messageString += NetworkMessageUtils.addMessageParameter(Grammar.TYPE_PARAMETER, this.type)
        this.messageString += NetworkMessageUtils.addMessageParameter("USERID", this.userId)
        this.messageString += NetworkMessageUtils.addMessageParameter("TOKEN", this.token)

        message.addMessage(GetBoardInfoMessage::class.java, this)
        return message
    }

    override fun parseMessage(messageToParse: String): INetworkMessage
    {
        val list = NetworkMessageUtils.getMessageParameters(messageToParse)
        for (messageLine in list)
        {
            // Parameters that cannot be split into key and value are skipped
            val pair = try {
                NetworkMessageUtils.getMessageKeyValue(messageLine)
            }
            catch (ex : Exception)
            { continue }

            when (pair.first)
            {
                Grammar.BOARD_ID_PARAMETER -> this.boardId = pair.second.toLongOrNull()
                // Only the key/value split is guarded, so a non-numeric TYPE, USERID or
                // PROTOCOLVERSION throws NumberFormatException out of parseMessage. Unknown keys
                // are ignored, and a repeated key keeps its last value.
                Grammar.TYPE_PARAMETER -> this.type = pair.second.toInt()
                "USERID" -> this.userId = pair.second.toInt()
                "TOKEN" -> this.token = pair.second
                "PROTOCOLVERSION" -> this.protocolVersion = pair.second.toInt()
            }
        }

        return this
    }

    object RequestType
    {
        const val ONLY_CONTENT = 0
        const val WITH_SUBTOTAL = 1
        const val WITH_STATUS = 2
    }

    object Grammar
    {
        const val GET_BOARD_CONTENT_IDENTIFIER = "GETBOARDCONTENT"
        const val BOARD_ID_PARAMETER = "BOARDID"
        const val TYPE_PARAMETER = "TYPE"
    }

    companion object
    {
        // The cast holds because parseMessage returns the same instance it was called on, and
        // fields absent from the string keep their defaults.
        fun parse(networkMessage : String) = GetBoardInfoMessage().parseMessage(networkMessage) as GetBoardInfoMessage
    }
}
