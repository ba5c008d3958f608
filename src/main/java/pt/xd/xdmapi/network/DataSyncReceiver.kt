package pt.xd.xdmapi.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import pt.xd.xdmapi.networkmessages.INetworkMessage

/**
 * Receives the messageReceived broadcasts of the sync service and hands their "SyncMessage" extra
 * to the listener
 */
class DataSyncReceiver : BroadcastReceiver() {
    private var listener: OnServiceMessageReceivedListener? = null

    fun setOnServiceMessageReceivedListener(listener: OnServiceMessageReceivedListener) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        val message = intent.getSerializableExtra("SyncMessage") as? INetworkMessage ?: return
        listener?.onMessageReceived(message)
    }

    companion object {
        const val messageReceived = "SyncMessageReceived"
    }
}
