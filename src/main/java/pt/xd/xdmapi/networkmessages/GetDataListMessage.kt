/*
 * Builds and reads a request for a list of entities of one type, asked for by part number with a
 * row limit. The entity type travels as a class name: the local prefix pt.xd.xdmapi.entities is
 * swapped for XDPeople.Entities when sending, and swapped back when parsing, where the name is
 * also loaded as a class. makeDeliverable assembles and caches messageString and wraps this object
 * in a DeliverableMessage, while parseMessage and the companion parse do the reverse. The nested
 * Failure type only parses an error reply, which carries an error id and a Base64-decoded
 * description.
 */
package pt.xd.xdmapi.networkmessages

import android.util.Base64
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

class GetDataListMessage : INetworkMessage
{
    private lateinit var messageString : String
    lateinit var objectType : String
    lateinit var token : String
    private var protocolVersion : Int = 1
    // Sent as LIMIT. It starts at the same 5000 as PART_LIMIT but is a separate field, and only
    // parsing changes it.
    private var limit : Int = 5000
    private var userId : Int = 0
    private var part : Int = 0

    constructor()

    // userId stays 0 here. The constructor at the end of the class delegates to this one and then
    // sets it.
    constructor(objectType: Class<*>, token : String)
    {
        this.setObjectType(objectType)
        this.token = token
    }

    constructor(objectType : String, token : String, part : Int)
    {
        // A name such as pt.xd.xdmapi.entities.Item is sent as XDPeople.Entities.Item, and a name
        // without the local prefix passes through unchanged.
        this.objectType = objectType.replace("pt.xd.xdmapi.entities", "XDPeople.Entities")
        this.token = token
        this.part = part
    }

    override fun toMessageString() = this.messageString

    fun setObjectType(objectType: Class<*>)
    {
        this.objectType = objectType.name.replace("pt.xd.xdmapi.entities", "XDPeople.Entities")
    }

    override fun makeDeliverable(): DeliverableMessage
    {
        val message = DeliverableMessage()
        this.messageString = NetworkMessageUtils.identifyMessage(Grammar.GET_DATA_LIST_IDENTIFIER)
        this.messageString += NetworkMessageUtils.addProtocolVersion(this.protocolVersion)
        this.messageString += NetworkMessageUtils.addMessageParameter(Grammar.SYNC_OBJECT_TYPE_PARAMETER, this.objectType)
        this.messageString += NetworkMessageUtils.addMessageParameter(Grammar.SYNC_PART_PARAMETER, this.part)
        this.messageString += NetworkMessageUtils.addMessageParameter(Grammar.SYNC_LIMIT_PARAMETER, this.limit)
        this.messageString += NetworkMessageUtils.addMessageParameter("USERID", this.userId)
        this.messageString += NetworkMessageUtils.addMessageParameter("TOKEN", this.token)


        message.addMessage(GetDataListMessage::class.java, this)
        return message
    }

    override fun parseMessage(messageToParse: String): INetworkMessage
    {
        val list = NetworkMessageUtils.getMessageParameters(messageToParse)
        // Collected during the loop and resolved only after it, so a repeated OBJECTTYPE keeps its
        // last value.
        var objectType = ""

        for (messageLine in list)
        {
            // Parameters that cannot be split into key and value are skipped
            val pair = try {
                NetworkMessageUtils.getMessageKeyValue(messageLine)
            }
            catch (ex : Exception) { continue }

            when (pair.first)
            {
                Grammar.SYNC_LIMIT_PARAMETER -> this.limit = pair.second.toInt()
                Grammar.SYNC_PART_PARAMETER -> this.part = pair.second.toInt()
                "USERID" -> this.userId = pair.second.toInt()
                "TOKEN" -> this.token = pair.second
                "PROTOCOLVERSION" -> this.protocolVersion = pair.second.toInt()
                Grammar.SYNC_OBJECT_TYPE_PARAMETER -> objectType = pair.second
            }
        }

        // With no OBJECTTYPE, or an empty one, this.objectType is never set, so on a fresh
        // instance makeDeliverable would then throw UninitializedPropertyAccessException.
        if (objectType.isEmpty()) { return this }

        try
        {
            // The remote type name is mapped onto the local package, e.g. "XDPeople.Entities.Item"
            // becomes "pt.xd.xdmapi.entities.Item", and must load as a class here; any name that
            // does not becomes "java.lang.Object". Only ClassNotFoundException is caught, and
            // loading runs the class's static initializer.
            val objectClass = Class.forName(objectType.replace("XDPeople.Entities", "pt.xd.xdmapi.entities"))
            this.setObjectType(objectClass)
        }
        catch (oc : ClassNotFoundException)
        {
            this.setObjectType(Any::class.java)
        }

        return this
    }

    object Grammar
    {
        const val GET_DATA_LIST_IDENTIFIER = "GETDATALIST"
        const val SYNC_OBJECT_TYPE_PARAMETER = "OBJECTTYPE"
        const val SYNC_PART_PARAMETER = "PART"
        const val SYNC_LIMIT_PARAMETER = "LIMIT"
    }

    // Error reply for this request. toMessageString and makeDeliverable throw NotImplementedError,
    // so an instance is only ever filled through parseMessage.
    class Failure : INetworkMessage
    {
        var errorDescription : String? = null
        var errorId : Int = 0

        override fun toMessageString(): String {
            throw NotImplementedError()
        }

        override fun makeDeliverable(): DeliverableMessage
        {
            throw NotImplementedError()
        }

        override fun parseMessage(messageToParse: String): INetworkMessage
        {
            // Unlike the outer parser, a parameter that cannot be split is not skipped, and the
            // exception leaves parseMessage.
            NetworkMessageUtils.getMessageParameters(messageToParse).forEach { messageParameter ->
                val pair = NetworkMessageUtils.getMessageKeyValue(messageParameter)

                // A non-integer ERRORID falls back to 1100 instead of throwing. ERRORDESCRIPTION
                // is Base64-decoded as UTF-8 text, and invalid Base64 makes Base64.decode throw
                // IllegalArgumentException.
                when (pair.first)
                {
                    "ERRORID" -> this.errorId = try { pair.second.toInt() } catch (ex : Exception) { 1100 }
                    "ERRORDESCRIPTION" -> this.errorDescription = Base64.decode(pair.second, Base64.DEFAULT).toString(Charsets.UTF_8)
                }
            }

            return this
        }

        object Grammar
        {
            const val GET_DATA_LIST_FAILURE = "GETDATALISTFAILURE"
        }

        companion object
        {
            fun parse(networkMessage : String) = Failure().parseMessage(networkMessage) as Failure
        }
    }

    companion object
    {
        const val PART_LIMIT = 5000

        // parseMessage returns this, so the cast matches the fresh instance it was called on.
        fun parse(networkMessage : String) = GetDataListMessage().parseMessage(networkMessage) as GetDataListMessage
    }

    constructor(objectType: Class<*>, token: String, userId : Int) : this(objectType, token)
    {
        this.userId = userId
    }
}
