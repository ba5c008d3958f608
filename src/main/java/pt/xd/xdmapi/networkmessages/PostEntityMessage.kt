/*
 * Reads a received entity message; toMessageString and makeDeliverable throw NotImplementedError.
 * parseMessage collects the sync and protocol versions and the ENTITY parameter. It then decodes
 * that Base64 value into JSON and builds a list of MobileEntity with Gson. entities stays null
 * when ENTITY is missing or cannot be decoded.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import pt.xd.xdmapi.entities.MobileEntity
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class PostEntityMessage : INetworkMessage {
    /**
     * Null until a parse finds and decodes an ENTITY parameter.
     */
    var entities: ArrayList<MobileEntity>? = null

    // Internal
    private var syncVersion = 0
    private var protocolVersion = 1

    internal object Grammar {
        const val POST_ENTITY_IDENTIFIER = "POSTENTITY"
        const val ENTITY_PARAMETER = "ENTITY"
    }

    override fun toMessageString(): String {
        throw NotImplementedError()
    }

    override fun makeDeliverable(): DeliverableMessage {
        throw NotImplementedError()
    }

    override fun parseMessage(messageToParse: String): INetworkMessage {

        // Get the parameters
        val parameters = NetworkMessageUtils.getMessageParameters(messageToParse)

        // To save the entities string
        var entitiesBase64 = ""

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
                "SYNCVERSION" -> syncVersion = value.toInt()
                "PROTOCOLVERSION" -> protocolVersion = value.toInt()
                // The last ENTITY parameter wins if several are present.
                Grammar.ENTITY_PARAMETER -> entitiesBase64 = value
            }
        }

        // Return if there are no entities
        if (entitiesBase64.isEmpty()) return this

        // Create an object from the base64
        try {
            val entitiesString = String(Base64.decode(entitiesBase64, Base64.DEFAULT))
            // The anonymous TypeToken subclass keeps the element type at runtime, so Gson builds
            // MobileEntity items rather than generic maps.
            entities = Gson().fromJson<ArrayList<MobileEntity>>(
                    entitiesString,
                    object : TypeToken<ArrayList<MobileEntity>>() {}.type
            )
        } catch (e: Exception) {
            // Decode or JSON errors are printed, and entities keeps its earlier value.
            e.printStackTrace()
        }

        return this
    }

    companion object {
        fun parse(networkMessage: String): PostEntityMessage {
            // The cast holds because parseMessage returns this.
            return PostEntityMessage().parseMessage(networkMessage) as PostEntityMessage
        }
    }
}
