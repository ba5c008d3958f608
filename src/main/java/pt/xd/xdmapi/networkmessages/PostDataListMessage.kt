/*
 * Reads a received data-list chunk; toMessageString and makeDeliverable throw NotImplementedError,
 * so this class is receive-only. parseMessage copies numeric parameters straight into the
 * counters. It holds the object type and the Base64 object in locals and sets objectType and
 * objectString only when both are present. The type name is mapped to a local package and loaded
 * with Class.forName. objectString is the decoded text; turning it into an object is left to the
 * caller.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64

import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class PostDataListMessage : INetworkMessage {
    /**
     * Holds the decoded OBJECT text; it stays uninitialized unless OBJECT and OBJECTTYPE both
     * arrive and decoding succeeds.
     */
    lateinit var objectString: String
    /**
     * Holds a fully qualified class name, written only through setObjectType.
     */
    lateinit var objectType: String
    var totalSize = 0
    var size = 0
    var syncVersion = 0
    var part = 0

    // Internal
    private var protocolVersion = 1
    private var limit = 0

    internal object Grammar {
        const val POST_DATA_LIST_IDENTIFIER = "POSTDATALIST"
        const val DATA_LIST_OBJECT_TYPE_PARAMETER = "OBJECTTYPE"
        const val DATA_LIST_OBJECT_PARAMETER = "OBJECT"
        const val DATA_LIST_TOTAL_SIZE_PARAMETER = "TOTALSIZE"
        const val DATA_LIST_SIZE_PARAMETER = "SIZE"
        const val DATA_LIST_PART_PARAMETER = "PART"
        const val DATA_LIST_LIMIT_PARAMETER = "LIMIT"
    }

    override fun toMessageString(): String {
        throw NotImplementedError()
    }

    /**
     * Only the name is stored, so the Any fallback leaves objectType as "java.lang.Object".
     */
    fun setObjectType(objectType: Class<*>) {
        this.objectType = objectType.name
    }

    override fun makeDeliverable(): DeliverableMessage {
        throw NotImplementedError()
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {

        // Get the parameters
        val parameters = NetworkMessageUtils.getMessageParameters(messageToParse)

        // Local buffers, so the properties are only touched when both values are present.
        var localObjectString = ""
        var localObjectType = ""

        // Start going through the parameters
        for (parameter in parameters) {
            // Safe request to get parameter and value
            var key = ""
            var value = ""
            try {
                val keyValue = NetworkMessageUtils.getMessageKeyValue(parameter)
                key = keyValue.first
                value = keyValue.second
            } catch (e: Exception) {
                // A parameter whose key and value cannot be read is skipped.
                continue
            }

            // Switch over the parameters
            when (key) {
                Grammar.DATA_LIST_OBJECT_PARAMETER -> localObjectString = value
                "PROTOCOLVERSION" -> protocolVersion = value.toInt()
                // value.toInt() is outside the try, so a non-numeric value throws
                // NumberFormatException out of parseMessage.
                Grammar.DATA_LIST_TOTAL_SIZE_PARAMETER -> totalSize = value.toInt()
                Grammar.DATA_LIST_SIZE_PARAMETER -> size = value.toInt()
                Grammar.DATA_LIST_PART_PARAMETER -> part = value.toInt()
                Grammar.DATA_LIST_LIMIT_PARAMETER -> limit = value.toInt()
                Grammar.DATA_LIST_OBJECT_TYPE_PARAMETER -> localObjectType = value
                "SYNCVERSION" -> syncVersion = value.toInt()
            }
        }

        // Get the class if possible
        if (localObjectType.isNotEmpty() && localObjectString.isNotEmpty()) {

            // Parse class name into a class
            try {
                // For example "XDPeople.Entities.Item" becomes "pt.xd.xdmapi.entities.Item"; a
                // name without that prefix is looked up unchanged.
                val localClass = Class.forName(
                        localObjectType.replace(
                                "XDPeople.Entities",
                                "pt.xd.xdmapi.entities"
                        )
                )
                setObjectType(localClass)
            } catch (e: ClassNotFoundException) {
                // An unknown class does not stop the parse; objectType falls back to Any.
                setObjectType(Any::class.java)
            }

            // Decode the object string
            try {
                // Decode errors are printed, and objectString is then left uninitialized.
                objectString = String(Base64.decode(localObjectString, Base64.DEFAULT))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return this
        }

        return this
    }

    companion object {
        /**
         * The cast holds because parseMessage always returns this.
         */
        fun parse(networkMessage: String): PostDataListMessage {
            return PostDataListMessage().parseMessage(networkMessage) as PostDataListMessage
        }
    }
}
