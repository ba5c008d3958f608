/*
 * Builds and parses an ADDMEKITCHEN message that carries a MobileServerIdentifier as
 * Base64-encoded JSON under SERVERIDENTIFIER, plus the id of the last kitchen order received under
 * LASTRECEIVED. makeDeliverable writes the tag and both parameters into the lateinit text, which
 * toMessageString then returns, so that order of calls is required. parseMessage fills a new
 * instance from a received string, and the companion parse wraps it with a typed result.
 */
package pt.xd.xdmapi.udpclient

import android.util.Base64

import com.google.gson.Gson

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.networkmessages.DeliverableMessage
import pt.xd.xdmapi.networkmessages.INetworkMessage
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class AddMeKitchenMessage : INetworkMessage {

    object Grammar {

        const val IDENTIFIER = "ADDMEKITCHEN"
        const val SERVER_IDENTIFIER = "SERVERIDENTIFIER"
        const val LAST_RECEIVED = "LASTRECEIVED"
        const val RESPONSE = "ADDEDBY"
    }

    // region >> Magic

    private lateinit var messageString: String
    override fun toMessageString(): String {
        return this.messageString
    }

    // endregion

    // region >> Properties

    var identifier: MobileServerIdentifier? = null

    /**
     * Defaults to 0, which also stands for no order when the constructor is given a null
     * MobileKitchenOrder.
     */
    private var lastReceived: Int = 0

    // endregion

    constructor()

    /**
     * Delegates to the Int constructor: an order whose orderId is 42 sends 42, and a null order
     * sends 0.
     */
    constructor(identifier: MobileServerIdentifier, lastReceived: MobileKitchenOrder?) :
            this(identifier, lastReceived?.orderId ?: 0)

    constructor(identifier: MobileServerIdentifier, lastReceived: Int) {
        this.identifier = identifier
        this.lastReceived = lastReceived
    }

    override fun makeDeliverable(): DeliverableMessage {

        val deliverableMessage = DeliverableMessage()

        this.messageString = NetworkMessageUtils.identifyMessage(Grammar.IDENTIFIER)

        val json = Gson().toJson(this.identifier)
        val base64Identifier = Base64.encode(json.toByteArray(), Base64.DEFAULT)

        this.messageString += NetworkMessageUtils.addMessageParameter(Grammar.SERVER_IDENTIFIER, String(base64Identifier))

        // The order id travels as a plain number, not Base64, so parseMessage reads it back with
        // toInt.
        this.messageString += NetworkMessageUtils.addMessageParameter(Grammar.LAST_RECEIVED, this.lastReceived)

        deliverableMessage.addMessage(AddMeKitchenMessage::class.java, this)

        return deliverableMessage
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {

        val parsedMessage = AddMeKitchenMessage()
        val parameters = NetworkMessageUtils.getMessageParameters(messageToParse)
        var base64Identifier = ""

        for (parameter in parameters) {
            try {
                val keyValue = NetworkMessageUtils.getMessageKeyValue(parameter)
                when (keyValue.first) {
                    Grammar.SERVER_IDENTIFIER -> base64Identifier = keyValue.second
                    // A value such as abc makes toInt throw; the inner catch keeps lastReceived at
                    // its default and lets the loop go on with the other parameters.
                    Grammar.LAST_RECEIVED -> {
                        try {
                            parsedMessage.lastReceived = keyValue.second.toInt()
                        }
                        catch (e: Exception) {
                            // An invalid number keeps the default value
                        }

                    }
                }
            } catch (e: Exception) {
                continue
            }
        }

        // Without an identifier a new, empty message is returned, so a LASTRECEIVED value already
        // parsed is dropped and reads as 0.
        if (base64Identifier.isEmpty())
            return AddMeKitchenMessage()

        try {
            val identifierJson = Base64.decode(base64Identifier, Base64.DEFAULT)
            val identifier = Gson().fromJson(String(identifierJson), MobileServerIdentifier::class.java)
            parsedMessage.identifier = identifier
        }
        catch (e: Exception) {
            // A bad identifier payload still returns the message with its parsed lastReceived and
            // a null identifier.
            e.printStackTrace()
        }

        return parsedMessage
    }


    companion object {
        /**
         * The cast holds because parseMessage here only ever returns AddMeKitchenMessage
         * instances.
         */
        fun parse(networkMessage: String): AddMeKitchenMessage {
            return AddMeKitchenMessage().parseMessage(networkMessage) as AddMeKitchenMessage
        }
    }
}
