package pt.xd.xdmapi.udpclient

import android.content.Context
import android.net.wifi.WifiManager
import android.os.StrictMode

import java.net.DatagramPacket
import java.net.DatagramSocket

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.utils.Device

/**
 * Announces this device: the ADDMEKITCHEN message as a UDP broadcast on the given port. A POS that
 * hears it answers with ADDEDBY over TCP.
 */
class AddMeKitchenBroadcast(
    private val context: Context,
    private val port: Int,
    private val identifier: MobileServerIdentifier,
    private val lastReceived: MobileKitchenOrder?
) {

    @Throws(Exception::class)
    fun send() {
        val message = AddMeKitchenMessage(identifier, lastReceived).makeDeliverable().prepMessage
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Called from the start screen too, so the network is allowed on the main thread
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        DatagramSocket().use { socket ->
            socket.broadcast = true
            val sendData = message.toByteArray()
            socket.send(DatagramPacket(sendData, sendData.size, Device.getBroadcastAddress(wifiManager), port))
        }
    }
}
