/*
 * Builds and reads a customer-info query carrying a search text, a page number, a user id and a
 * token. makeDeliverable assembles messageString from the identifier, the protocol version and
 * those parameters, caches it for toMessageString and hands this object to a DeliverableMessage.
 * parseMessage fills the same fields from an incoming string, so an instance made with the
 * no-argument constructor is complete only after it runs.
 */
package pt.xd.xdmapi.networkmessages

import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class GetCustomerInfoMessage : INetworkMessage
{
    private lateinit var messageString : String
    // text and token are public lateinit, so after the no-argument constructor makeDeliverable
    // throws unless both were assigned or parsed first.
    lateinit var text : String
    lateinit var token : String
    private var protocolVersion : Int = 1
    private var page : Int = 0
    private var userId : Int = 0

    constructor()

    constructor(text : String, page : Int, userId : Int, token : String)
    {
        this.text = text
        this.page = page
        this.userId = userId
        this.token = token
    }

    override fun toMessageString(): String {
        return this.messageString
    }

    override fun makeDeliverable(): DeliverableMessage
    {
        val message = DeliverableMessage()
        this.messageString = NetworkMessageUtils.identifyMessage(Grammar.GET_CUSTOMER_INFO_IDENTIFIER)
        this.messageString += NetworkMessageUtils.addProtocolVersion(this.protocolVersion)
        this.messageString += NetworkMessageUtils.addMessageParameter(Grammar.TEXT_PARAMETER, this.text)
        this.messageString += NetworkMessageUtils.addMessageParameter(Grammar.PAGE_PARAMETER, this.page)
        this.messageString += NetworkMessageUtils.addMessageParameter("USERID", this.userId)
        this.messageString += NetworkMessageUtils.addMessageParameter("TOKEN", this.token)

        message.addMessage(GetCustomerInfoMessage::class.java, this)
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
                // TEXT is stored as the raw value with no decoding. PAGE, USERID and
                // PROTOCOLVERSION must be integers, or NumberFormatException leaves parseMessage,
                // since only the key/value split is caught.
                Grammar.TEXT_PARAMETER -> this.text = pair.second
                Grammar.PAGE_PARAMETER -> this.page = pair.second.toInt()
                "USERID" -> this.userId = pair.second.toInt()
                "TOKEN" -> this.token = pair.second
                "PROTOCOLVERSION" -> this.protocolVersion = pair.second.toInt()
            }
        }

        return this
    }

    object Grammar
    {
        const val GET_CUSTOMER_INFO_IDENTIFIER = "GETCUSTOMERINFO"
        const val TEXT_PARAMETER = "TEXT"
        const val PAGE_PARAMETER = "PAGE"
    }

    companion object
    {
        // Returns the instance filled by parseMessage, and fields missing from the string keep
        // their defaults, such as page 0 and userId 0.
        fun parse(networkMessage : String) = GetCustomerInfoMessage().parseMessage(networkMessage) as GetCustomerInfoMessage
    }
}
