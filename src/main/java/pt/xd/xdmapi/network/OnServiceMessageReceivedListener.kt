package pt.xd.xdmapi.network

import pt.xd.xdmapi.networkmessages.INetworkMessage

// Told by DataSyncReceiver of each message that the sync service passes on
interface OnServiceMessageReceivedListener {
    fun onMessageReceived(message: INetworkMessage)
}
