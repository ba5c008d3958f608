package pt.xd.xdmapi.network

// Told of each message that SyncServer reads over TCP
interface OnSyncMessageReceivedListener {
    fun onMessageReceived(message: String)
}
