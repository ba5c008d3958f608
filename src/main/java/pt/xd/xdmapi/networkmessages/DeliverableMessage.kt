package pt.xd.xdmapi.networkmessages

/**
 * The messages to send together; prepMessage is what goes on the wire
 */
class DeliverableMessage {
    private val messages = ArrayList<INetworkMessage>()

    fun addMessage(type: Class<*>, message: INetworkMessage) {
        messages.add(message)
    }

    // "[EOM]" marks the end of the message for the receiver
    val prepMessage: String
        get() = messages.joinToString("") { it.toMessageString() ?: "" } + "[EOM]"
}
