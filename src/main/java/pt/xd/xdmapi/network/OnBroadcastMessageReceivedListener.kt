package pt.xd.xdmapi.network

// Told of each message that SyncServer receives over UDP
interface OnBroadcastMessageReceivedListener {
    fun onMessageReceived(message: String)
}
