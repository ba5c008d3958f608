/*
 * Builds and reads the request for online order confirmations, which has the same shape as the
 * inbox request under its own identifier. Outgoing, makeDeliverable sets messageString from the
 * identifier, the protocol version, USERID and TOKEN, and hands this object to a
 * DeliverableMessage. Incoming, the companion parse creates an empty instance and lets
 * parseMessage set the fields from each key-value parameter.
 */
package pt.xd.xdmapi.networkmessages

import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class GetOnlineOrderConfirmationsMessage : INetworkMessage
{
    // Defaults to 1, unlike the inbox request's 2; any PROTOCOLVERSION parameter replaces it.
    private var protocolVersion: Int = 1
    private var userId: Int = 0
    // Uninitialized after the no-argument constructor until a TOKEN parameter is parsed; reading
    // it earlier throws UninitializedPropertyAccessException.
    lateinit var token : String

    constructor(){}
    constructor(userId: Int, token: String) {
        this.userId = userId;
        this.token = token;
    }

    /*
        SAMPLE MESSAGE
        GETONLINEORDERCONFIRMATIONS/PROTOCOLVERSION={Protocol_Version}/USERID={user_id}/TOKEN={user_token}
     */

    object Grammar {
        const val GET_ONLINE_ORDER_CONFIRMATIONS_IDENTIFIER = "GETONLINEORDERCONFIRMATIONS"
    }

    companion object {
        fun parse(networkMessage: String): GetOnlineOrderConfirmationsMessage {
            return GetOnlineOrderConfirmationsMessage().parseMessage(networkMessage) as GetOnlineOrderConfirmationsMessage;
        }
    }

    // Only makeDeliverable assigns this, so calling toMessageString first throws
    // UninitializedPropertyAccessException.
    private lateinit var messageString: String
    override fun toMessageString(): String?
    {
        return messageString
    }

    override fun makeDeliverable(): DeliverableMessage
    {
        var message: DeliverableMessage = DeliverableMessage();

        messageString = NetworkMessageUtils.identifyMessage(Grammar.GET_ONLINE_ORDER_CONFIRMATIONS_IDENTIFIER);

        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion);

        messageString += NetworkMessageUtils.addMessageParameter("USERID", this.userId);
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", this.token);

        message.addMessage(GetOnlineOrderConfirmationsMessage::class.java,this);
        return message;
    }


    override fun parseMessage(messageToParse: String): INetworkMessage?
    {
        var arguments = NetworkMessageUtils.getMessageParameters(messageToParse);

        for (arg in arguments)
        {
            var parsedKeyValue : Pair<String,String>
            try {
                // A parameter that cannot be split into a key and value is skipped, and parsing
                // goes on with the next one.
                parsedKeyValue = NetworkMessageUtils.getMessageKeyValue(arg);
            }
            catch (e : Exception){ continue }//continue si non vale a pena avisar

            // A non-numeric USERID or PROTOCOLVERSION throws NumberFormatException out of
            // parseMessage; for example, USERID=42 with TOKEN=abc leaves userId 42 and token
            // "abc".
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
