/*
 * Carries a mobile inventory document between client and server as a text message, and parses the
 * server's replies. A sender builds it from a MobileDocument and token, then calls
 * makeDeliverable. That call turns the document into Base64 of its Gson JSON, assembles the
 * message text and wraps this object in a DeliverableMessage. toMessageString works only after
 * that call. A receiver calls parse, which reads key/value parameters back into the fields and
 * decodes the document, while the nested Success and Failure types parse the answers, with Failure
 * pulling out an error id and Base64 error text.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import com.google.gson.Gson
import pt.xd.xdmapi.entities.MobileDocument
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

/**
 * Network Message to exchange inventory entry
 **/
class PostInventoryMessage : INetworkMessage {
    /**
     * Written only by makeDeliverable; being lateinit, reading it earlier through toMessageString
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var messageString: String
    /**
     * Stays 1 unless a PROTOCOLVERSION parameter overrides it during parsing.
     */
    private var protocolVersion: Int = 1
    /**
     * Stays null when parsing finds no INVENTORY value or decoding it fails.
     */
    private var document: MobileDocument? = null
    private var token: String? = null


    /**
     * Empty instance used for receiving; parseMessage fills its fields.
     */
    constructor(){}

    /******************************************
     * It receives an inventory message
     *****************************************/
    override fun parseMessage(messageToParse: String): INetworkMessage {
        var inventory64enc: String = ""

        // Each parameter is split into key and value; one that cannot be split is skipped, and
        // when a key repeats, the later value wins.
        val parameters = NetworkMessageUtils.getMessageParameters(messageToParse)
        for (param: String in parameters) {
            var keyvalue: Pair<String, String>? = null
            try {
                keyvalue = NetworkMessageUtils.getMessageKeyValue(param)
            } catch (ex: Exception) {
                continue
            }

            when (keyvalue.first) {
                Grammar.DOCUMENT_PARAMETER -> inventory64enc = keyvalue.second
                "TOKEN" -> token = keyvalue.second
                "PROTOCOLVERSION" -> protocolVersion = keyvalue.second.toInt()
            }
        }

        // No INVENTORY parameter, or an empty one: return at once with document left null.
        if (inventory64enc.isEmpty())
            return this

        // Any failure in Base64 or JSON decoding only prints a stack trace; the message is still
        // returned, with document null.
        try {
            // Flag 0 is Base64.DEFAULT; the decoded bytes are read with the platform default
            // charset, which on Android is UTF-8.
            val inventoryJsonBi: ByteArray = Base64.decode(inventory64enc, 0)
            val inventoryJson: String = String(inventoryJsonBi)
            document = Gson().fromJson(inventoryJson, MobileDocument::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return this
    }

    /******************************************
     * It will send an inventory message
     *****************************************/
    constructor(document: MobileDocument, token: String) {
        this.document = document
        this.token = token
    }

    override fun toMessageString(): String {
        return messageString
    }

    override fun makeDeliverable(): DeliverableMessage {
        val deliverableMessage = DeliverableMessage()

        // The document goes out as Gson JSON, then UTF-8 bytes, then Base64, so it fits inside one
        // parameter value.
        val documentJson: String = Gson().toJson(this.document)

        val documentJsonBi: ByteArray = documentJson.toByteArray(Charsets.UTF_8)

        // Base64.DEFAULT also inserts a line break every 76 output characters.
        val document64enc: ByteArray = Base64.encode(documentJsonBi, 0)

        // Parts are appended in this order: identifier, protocol version, INVENTORY, TOKEN.
        messageString = NetworkMessageUtils.identifyMessage(Grammar.POST_MOBILE_INVENTORY_IDENTIFIER)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.DOCUMENT_PARAMETER, String(document64enc, Charsets.UTF_8))
        messageString += NetworkMessageUtils.addMessageParameter("TOKEN", this.token)

        // The deliverable is keyed by this class and holds this instance, whose messageString is
        // now set.
        deliverableMessage.addMessage(PostInventoryMessage::class.java, this)
        return deliverableMessage
    }

    companion object {
        fun parse(networkMessage: String): PostInventoryMessage {
            // parseMessage returns this, so the cast to PostInventoryMessage always holds.
            return PostInventoryMessage().parseMessage(networkMessage) as PostInventoryMessage
        }
    }

    /**
     * The static grammar
     */
    object Grammar {
        const val POST_MOBILE_INVENTORY_IDENTIFIER = "POSTINVENTORY"
        const val DOCUMENT_PARAMETER = "INVENTORY"
    }

    /**
     * Successfully sent message
     */
    class Success : INetworkMessage {
        override fun toMessageString(): String {
            TODO()
        }

        override fun makeDeliverable(): DeliverableMessage {
            TODO()
        }

        /**
         * Reads nothing from the text; any input yields this Success.
         */
        override fun parseMessage(messageToParse: String): INetworkMessage {
            return this
        }

        companion object {

            /******************************************
             * It receives an inventory success message
             *****************************************/
            fun parse(networkMessage: String): Success {
                return Success().parseMessage(networkMessage) as Success
            }

        }

        object Grammar {
            const val DOCUMENT_SYNC_COMPLETED_IDENTIFIER = "INVENTORYSYNCSUCCESS"
        }
    }

    /**
     * Error sending inventory information
     */
    class Failure : INetworkMessage {
        /**
         * Null until an ERRORDESCRIPTION parameter is parsed.
         */
        var errorDescription: String? = null
        /**
         * Stays 0 until an ERRORID parameter is parsed.
         */
        var errorId: Int = 0

        override fun toMessageString(): String {
            TODO()
        }

        override fun makeDeliverable(): DeliverableMessage {
            TODO()
        }

        override fun parseMessage(messageToParse: String): INetworkMessage {
            val parameters = NetworkMessageUtils.getMessageParameters(messageToParse)
            for (param: String in parameters) {
                // Unlike the outer parser, an exception from splitting a parameter is not caught
                // here and leaves parseMessage.
                val keyValue = NetworkMessageUtils.getMessageKeyValue(param)
                // A non-integer ERRORID becomes 1100; the description arrives as Base64 of UTF-8
                // text and is decoded with Base64.DEFAULT.
                when (keyValue.first) {
                    "ERRORID" -> errorId = try{keyValue.second.toInt()}catch (ex: Exception){1100}
                    "ERRORDESCRIPTION" -> {
                        val strDecoded = Base64.decode(keyValue.second, 0)
                        errorDescription = String(strDecoded, Charsets.UTF_8)}
                }
            }
            return this
        }

        companion object {
            fun parse(networkMessage: String): Failure {
                return Failure().parseMessage(networkMessage) as Failure
            }
        }

        object Grammar {
            const val DOCUMENT_SYNC_FAILURE_IDENTIFIER = "INVENTORYSYNCFAILED"
        }
    }

}
