/*
 * Extends the library sync service for the kitchen display. From creation onward, a timer
 * broadcasts an add-me kitchen announcement on ports 8988 to 8990 every 30 seconds; each one
 * carries this device's identifier and its newest known order. A plain ADDME broadcast whose
 * license matches this app's license gets a direct TCP reply. Direct OPERATION messages are either
 * held in the inherited buffer or parsed and rebroadcast as a SyncMessage intent. Direct ADDEDBY
 * messages update the stored port and the shared connected-device list. Binding returns a
 * LocalBinder that exposes this subclass.
 */
package pt.xd.kitchendisplay.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import java.util.Timer
import java.util.TimerTask
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.network.DataSyncReceiver
import pt.xd.xdmapi.networkmessages.SyncMessage
import pt.xd.xdmapi.networkutils.TCPClient
import pt.xd.xdmapi.udpclient.AddMeKitchenBroadcast
import pt.xd.xdmapi.udpclient.AddMeKitchenMessage
import pt.xd.xdmapi.udpclient.AddMeMessage

class SyncService: pt.xd.xdmapi.service.SyncService() {
    init {
        // Replaces the inherited binder before onBind can return it, so bound clients reach this
        // subclass through LocalBinder.getService.
        mBinder = LocalBinder()
    }

    override fun onCreate() {
        super.onCreate()

        broadcastTimer = Timer()
        // The first run comes 30 s after creation and then every 30 s; the timer is kept in the
        // inherited broadcastTimer field.
        broadcastTimer!!.schedule(object: TimerTask() {
            override fun run() {
                // Any exception is caught and only printed, so the Timer thread survives and later
                // ticks still run; the remaining ports of that tick are skipped.
                try
                {
                    // One announcement per port, 8988 (the app's default port) to 8990. The
                    // identifier and the last order are reread for each port.
                    for(port in 8988..8990) {
                        val identifier = MobileServerIdentifier.get(applicationContext)
                        val lastReceived = Application.get(applicationContext).lastReceived
                        val request = AddMeKitchenBroadcast(applicationContext, port, identifier, lastReceived)
                        request.send()
                    }
                }
                catch (e: Exception)
                {
                    e.printStackTrace()
                }
            }
        }, 30000, 30000)
        Log.d("Service", "Service was created")
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    public override fun handleBroadcastMessage(message: String) {
        super.handleBroadcastMessage(message)

        // ADDMEKITCHEN also starts with ADDME, so it is excluded explicitly; only non-kitchen
        // add-me requests are answered here.
        if(message.startsWith("ADDME") && !message.startsWith("ADDMEKITCHEN")) {

            //read the ADDME
            val addMe = AddMeMessage.parse(message)
            val identifier = addMe.identifier
            // Requests with no identifier or no license identification are ignored.
            if (identifier?.licenseIdentification == null) {
                return
            }

            //check if it matches the license. Only answer to it if it does
            val application = Application.get(applicationContext)
            if(application.license != identifier.licenseIdentification) {
                return
            }

            //be nice and answer back
            val request = AddMeKitchenMessage(MobileServerIdentifier.get(application), application.lastReceived)
            val client = TCPClient(applicationContext)
            // The reply goes back over TCP with the 10000 connection timeout and the 5000 response
            // timeout from the companion.
            client.sendMessage(request.makeDeliverable().prepMessage, DEFAULT_CONNECTION_TIMEOUT, RESPONSE_TIMEOUT)

        }
    }

    public override fun handleDirectMessage(message: String) {

        super.handleDirectMessage(message)

        // Built up front but only sent for OPERATION messages; ADDEDBY messages never produce a
        // broadcast.
        val broadcast = Intent()
        broadcast.action = DataSyncReceiver.messageReceived

        //attempt to identify the message
        if(message.startsWith("OPERATION")) { //SyncMessage

            //keep the message in the buffer while buffering is on
            if(toBuffer) {
                // While buffering is on, the message returns early and is neither parsed nor
                // broadcast here.
                buffer.add(message)
                return
            }

            val dto = SyncMessage.parse(message)
            broadcast.putExtra("SyncMessage", dto)
            sendBroadcast(broadcast)
        }
        else if(message.startsWith("ADDEDBY")) {

            //add a received connection to the pool
            val addMeMessage = AddMeKitchenMessage.parse(message)
            if(addMeMessage.identifier != null) {

                val application = Application.get(applicationContext)
                // An ADDEDBY that carries this terminal's own id reports the port peers see; if it
                // differs from the stored one, it is persisted through setPort.
                if(application.terminal == addMeMessage.identifier!!.terminalId) {

                    //if this was sent by this terminal, then we have changed our port
                    val port = application.port
                    if(port != addMeMessage.identifier!!.port) {
                        application.setPort(addMeMessage.identifier!!.port)
                    }
                }

                // A linear scan of the shared static list keeps IPs unique; a null ip is never
                // added.
                var alreadyConnected = false
                for(ip in pt.xd.xdmapi.service.SyncService.connectedDevices) {
                    if(ip == addMeMessage.identifier!!.ip) {
                        alreadyConnected = true
                    }
                }
                if(addMeMessage.identifier!!.ip != null && !alreadyConnected) {
                    pt.xd.xdmapi.service.SyncService.connectedDevices.add(addMeMessage.identifier!!.ip!!)
                }
            }
        }
    }

    inner class LocalBinder : pt.xd.xdmapi.service.SyncService.LocalBinder() {

        override fun getService() : SyncService {
            return this@SyncService
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks Android to recreate the service after the system kills it.
        return Service.START_STICKY
    }

    companion object {
        /**
         * Passed to TCPClient.sendMessage as the response timeout, next to
         * DEFAULT_CONNECTION_TIMEOUT.
         */
        const val RESPONSE_TIMEOUT = 5000
        const val DEFAULT_CONNECTION_TIMEOUT = 10000
    }
}
