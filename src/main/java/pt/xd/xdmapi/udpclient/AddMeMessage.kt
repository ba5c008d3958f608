/*
 * Base ADDME message that other messages can extend. makeDeliverable writes the tag given by
 * messageIdentifier(), appends the Base64-encoded JSON identifier as SERVERIDENTIFIER, calls the
 * injection hook and then adds itself to a new DeliverableMessage. Parsing is handed to
 * AddMeIdentifierMessage.
 */
package pt.xd.xdmapi.udpclient

import android.util.Base64

import com.google.gson.Gson

import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.networkmessages.DeliverableMessage
import pt.xd.xdmapi.networkmessages.INetworkMessage
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

open class AddMeMessage : INetworkMessage {


    object Grammar {

        const val IDENTIFIER = "ADDME"
        const val SERVER_IDENTIFIER = "SERVERIDENTIFIER"
    }

    open var identifier: MobileServerIdentifier? = null

    private lateinit var messageString: String
    override fun toMessageString(): String {
        return this.messageString
    }

    /**
     * Runs once per makeDeliverable, after the message text is complete and just before the
     * message is added to the deliverable; it does nothing here.
     */
    open fun injectionPointMakeDeliverableBeforeAddMessage() {
        //to be overwritten
    }

    constructor()

    constructor(identifier: MobileServerIdentifier) {
        this.identifier = identifier
    }

    override fun makeDeliverable(): DeliverableMessage {

        // Create deliverable
        val deliverableMessage = DeliverableMessage()

        // Message string - IDENTIFIER
        this.messageString = NetworkMessageUtils.identifyMessage(messageIdentifier())

        // Transforms the object and converts it to a base64 string
        val json = Gson().toJson(this.identifier)
        val base64Identifier = Base64.encode(json.toByteArray(), Base64.DEFAULT)

        // Add the identifier as a message parameter
        this.messageString += NetworkMessageUtils.addMessageParameter(Grammar.SERVER_IDENTIFIER, String(base64Identifier))

        //injection point
        injectionPointMakeDeliverableBeforeAddMessage()
        // Adds the string to the deliverable
        deliverableMessage.addMessage(AddMeMessage::class.java, this)

        return deliverableMessage
    }

    /**
     * Gives an AddMeIdentifierMessage when a SERVERIDENTIFIER parameter is found and a plain
     * AddMeMessage otherwise.
     */
    open override fun parseMessage(messageToParse: String): INetworkMessage {
        return AddMeIdentifierMessage().parseMessage(messageToParse)
    }


    /**
     * Subclasses can override this to send a different tag through the same makeDeliverable.
     */
    open fun messageIdentifier(): String {
        return Grammar.IDENTIFIER
    }

    companion object {
        fun parse(networkMessage: String): AddMeMessage {
            return AddMeMessage().parseMessage(networkMessage) as AddMeMessage
        }
    }
}
