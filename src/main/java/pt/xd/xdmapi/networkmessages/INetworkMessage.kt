package pt.xd.xdmapi.networkmessages

interface INetworkMessage {
    // The message as it goes on the wire, without the end of message mark
    fun toMessageString(): String?
    fun makeDeliverable(): DeliverableMessage
    fun parseMessage(messageToParse: String): INetworkMessage?
}
