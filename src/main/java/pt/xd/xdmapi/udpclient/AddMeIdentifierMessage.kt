/*
 * Carries a MobileServerIdentifier in an ADDME network message. makeDeliverable turns the
 * identifier into Gson JSON, Base64-encodes it and appends it as the SERVERIDENTIFIER parameter
 * after the message tag, and parseMessage reverses that. toMessageString only returns the text
 * that makeDeliverable builds, so it must be called afterwards, or the lateinit field throws.
 * AddMeMessage.parseMessage delegates here, and a message without an identifier parses to a plain
 * AddMeMessage.
 */
package pt.xd.xdmapi.udpclient

import android.util.Base64

import com.google.gson.Gson

import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.networkmessages.DeliverableMessage
import pt.xd.xdmapi.networkmessages.INetworkMessage
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class AddMeIdentifierMessage : AddMeMessage {

    object Grammar {

        const val IDENTIFIER = "ADDME"
        const val SERVER_IDENTIFIER = "SERVERIDENTIFIER"
    }

    // region >> Magic

    private lateinit var messageString: String
    override fun toMessageString(): String {
        return this.messageString
    }

    // endregion

    // region >> Properties

    override var identifier: MobileServerIdentifier? = null

    // endregion

    constructor()

    constructor(identifier: MobileServerIdentifier) {
        this.identifier = identifier
    }

    override fun makeDeliverable(): DeliverableMessage {

        val deliverableMessage = DeliverableMessage()

        // The text is rebuilt from the tag on each call, so calling makeDeliverable twice does not
        // repeat parameters.
        this.messageString = NetworkMessageUtils.identifyMessage(Grammar.IDENTIFIER)

        // A null identifier is written as the JSON text null.
        val json = Gson().toJson(this.identifier)
        val base64Identifier = Base64.encode(json.toByteArray(), Base64.DEFAULT)

        this.messageString += NetworkMessageUtils.addMessageParameter(Grammar.SERVER_IDENTIFIER, String(base64Identifier))

        deliverableMessage.addMessage(AddMeIdentifierMessage::class.java, this)

        return deliverableMessage
    }

    /**
     * Fills a fresh instance, so the identifier of the object parseMessage is called on stays
     * unchanged.
     */
    override fun parseMessage(messageToParse: String): INetworkMessage {

        val parsedMessage = AddMeIdentifierMessage()
        val parameters = NetworkMessageUtils.getMessageParameters(messageToParse)
        var base64Identifier = ""

        for (parameter in parameters) {
            try {
                val keyValue = NetworkMessageUtils.getMessageKeyValue(parameter)
                when (keyValue.first) {
                    Grammar.SERVER_IDENTIFIER -> base64Identifier = keyValue.second
                }
            } catch (e: Exception) {
                // A parameter that cannot be split into key and value is skipped, and the when
                // ignores unknown keys.
                continue
            }
        }

        // If SERVERIDENTIFIER appears more than once, the last value wins.
        if (base64Identifier.isEmpty())
            return AddMeMessage()

        try {
            val identifierJson = Base64.decode(base64Identifier, Base64.DEFAULT)
            val identifier = Gson().fromJson(String(identifierJson), MobileServerIdentifier::class.java)
            parsedMessage.identifier = identifier
        }
        catch (e: Exception) {
            // Bad Base64 or JSON still returns an AddMeIdentifierMessage, with its identifier left
            // null.
            e.printStackTrace()
        }

        return parsedMessage
    }


    companion object {
        fun parse(networkMessage: String): AddMeMessage {
            // The cast holds because parseMessage returns either an AddMeIdentifierMessage, a
            // subclass, or a plain AddMeMessage.
            return AddMeMessage().parseMessage(networkMessage) as AddMeMessage
        }
    }
}
