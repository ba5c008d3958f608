/*
 * Wraps one already-serialised object, its type name and an operation into a sync text message.
 * makeDeliverable writes OPERATION, the protocol version, OBJECT and OBJECTTYPE into messageString
 * and wraps this instance, with no message identifier in front. parseMessage reads such a string
 * into a separate SyncMessage. It Base64-decodes the object and maps the type name from the remote
 * namespace back to the local entity package, the reverse of what setObjectType(Class) does before
 * sending. toMessageString is valid only after makeDeliverable.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64

import java.io.Serializable

import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class SyncMessage : INetworkMessage, Serializable {
    private var protocolVersion = 1
    private lateinit var messageString: String
    /**
     * Holds the payload as text. makeDeliverable sends it unchanged, whereas parseMessage stores
     * the Base64-decoded form of the received value.
     */
    var `object`: String? = null
    private var objectType: String? = null
    private var operation: String? = null

    object Grammar {
        const val SYNC_OBJECT_PARAMETER = "OBJECT"
        const val SYNC_OPERATION_PARAMETER = "OPERATION"
        const val SYNC_OBJECTTYPE_PARAMETER = "OBJECTTYPE"
        const val OPERATION_CREATE = "Create"
    }

    constructor() {}
    constructor(`object`: String) {
        this.`object` = `object`
    }

    override fun toMessageString(): String {
        return messageString
    }

    fun setOperation(operation: String?) {
        this.operation = operation
    }

    fun getObjectType(): String? {
        return objectType
    }

    // Stores the type name in the remote namespace instead of the local package
    fun setObjectType(objectType: Class<*>) {
        val cutString = objectType.name
        // For example, pt.xd.xdmapi.entities.Item becomes XDPeople.Entities.Item. Names outside
        // that package pass through unchanged.
        this.objectType = cutString.replace("pt.xd.xdmapi.entities", "XDPeople.Entities")
    }

    fun setObjectType(objectType: String) {
        this.objectType = objectType
    }

    override fun makeDeliverable(): DeliverableMessage {
        val deliverableMessage = DeliverableMessage()
        // Begins with OPERATION rather than an identifyMessage call. A null operation, object or
        // type is passed to addMessageParameter as it stands.
        messageString = NetworkMessageUtils.addMessageParameter(Grammar.SYNC_OPERATION_PARAMETER, operation)
        messageString += NetworkMessageUtils.addProtocolVersion(protocolVersion)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.SYNC_OBJECT_PARAMETER, `object`)
        messageString += NetworkMessageUtils.addMessageParameter(Grammar.SYNC_OBJECTTYPE_PARAMETER, objectType)
        deliverableMessage.addMessage(SyncMessage::class.java, this)
        return deliverableMessage
    }

    /**
     * Parsed values go into a new instance, except PROTOCOLVERSION, which is stored on the
     * receiver. Unreadable parameters are skipped and a repeated key keeps its last value.
     */
    override fun parseMessage(messageToParse: String): INetworkMessage {
        val parameters = NetworkMessageUtils.getMessageParameters(messageToParse)
        var base64ClientObject = ""
        var staticSyncObject = ""
        val message = SyncMessage()
        for (parameter in parameters) {
            val keyValuePair: Pair<String, String>
            try {
                keyValuePair = NetworkMessageUtils.getMessageKeyValue(parameter)
            } catch (e: Exception) {
                continue
            }
            when (keyValuePair.first) {
                Grammar.SYNC_OBJECT_PARAMETER -> base64ClientObject = keyValuePair.second
                Grammar.SYNC_OPERATION_PARAMETER -> message.setOperation(keyValuePair.second)
                Grammar.SYNC_OBJECTTYPE_PARAMETER -> staticSyncObject = keyValuePair.second
                "PROTOCOLVERSION" -> protocolVersion = keyValuePair.second.toInt()
            }
        }
        // If OBJECT or OBJECTTYPE is missing or empty, the receiver is returned instead of the new
        // instance. The operation just parsed is then not on the result.
        if (staticSyncObject.isEmpty() || base64ClientObject.isEmpty()) {
            return this
        }
        // Maps the remote type namespace back to the local entity package
        try {
            message.setObjectType(
                staticSyncObject.replace("XDPeople.Entities", "pt.xd.xdmapi.entities"))
        } catch (e: Exception) {
            message.setObjectType(Object::class.java)
        }
        // On a decoding failure the stack trace is printed. The new instance is returned with its
        // type set and its object still null.
        try {
            val data = Base64.decode(base64ClientObject, Base64.DEFAULT)
            base64ClientObject = String(data, Charsets.UTF_8)
            message.`object` = base64ClientObject
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return message
    }

    companion object {
        fun parse(networkMessage: String): SyncMessage {
            return SyncMessage().parseMessage(networkMessage) as SyncMessage
        }
    }
}
