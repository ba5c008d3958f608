package pt.xd.xdmapi.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder

import java.util.Collections
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList

import pt.xd.xdmapi.network.OnBroadcastMessageReceivedListener
import pt.xd.xdmapi.network.OnSyncMessageReceivedListener
import pt.xd.xdmapi.network.SyncServer
import pt.xd.xdmapi.utils.Application

/**
 * Runs a SyncServer while the service lives: UDP messages go to handleBroadcastMessage and TCP
 * messages to handleDirectMessage. While the start screen is paused the subclass keeps its
 * messages in buffer (toBuffer); they are handled when the screen resumes.
 */
abstract class SyncService : Service() {
    protected lateinit var mBinder: IBinder
    var broadcastTimer: Timer? = null
    var toBuffer = false
    val buffer: MutableList<String> = Collections.synchronizedList(ArrayList())
    // listens on the port of the settings; made in onCreate, when the application is known
    private val server by lazy { SyncServer(Application.get(this).port) }

    private val activityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == activityHasPaused) {
                toBuffer = true
            } else if (intent.action == activityHasResumed) {
                toBuffer = false
                val messages = synchronized(buffer) { buffer.toList().also { buffer.clear() } }
                messages.forEach { handleDirectMessage(it) }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        server.setOnBroadcastReceivedListener(object : OnBroadcastMessageReceivedListener {
            override fun onMessageReceived(message: String) {
                handleBroadcastMessage(message)
            }
        })
        server.setOnMessageReceivedListener(object : OnSyncMessageReceivedListener {
            override fun onMessageReceived(message: String) {
                handleDirectMessage(message)
            }
        })
        server.startListening()

        val filter = IntentFilter()
        filter.addAction(activityHasPaused)
        filter.addAction(activityHasResumed)
        registerReceiver(activityReceiver, filter)
    }

    override fun onDestroy() {
        server.stopListening()
        broadcastTimer?.cancel()
        unregisterReceiver(activityReceiver)
        super.onDestroy()
    }

    // A message received over UDP
    protected open fun handleBroadcastMessage(message: String) {
    }

    // A message received over TCP
    protected open fun handleDirectMessage(message: String) {
    }

    open inner class LocalBinder : Binder() {
        open fun getService(): SyncService {
            return this@SyncService
        }
    }

    companion object {
        const val activityHasResumed = "pt.xd.xdmapi.service.activityHasResumed"
        const val activityHasPaused = "pt.xd.xdmapi.service.activityHasPaused"
        // The addresses of the devices that answered the last announce (ADDEDBY)
        val connectedDevices: MutableList<String> = CopyOnWriteArrayList()
        // Milliseconds the devices get to answer an announce
        const val timeForServersToRespond = 3000
    }
}
