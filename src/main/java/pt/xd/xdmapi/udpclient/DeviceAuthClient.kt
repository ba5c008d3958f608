/*
 * Finds a configuration server on the local network by UDP broadcast to port 8978 and returns the
 * DeviceConfiguration it sends back. requestDeviceConfiguration sends a JSON
 * DeviceAuthenticationRequest built from the credentials and app ids, then registers a
 * MyXDMobileId through XDApi. requestSmartReconnect sends the app token behind a SMARTRECON prefix
 * and only returns the parsed reply. Both block for up to five seconds waiting for a single reply.
 */
package pt.xd.xdmapi.udpclient

import android.content.Context
import android.net.wifi.WifiManager
import android.nfc.FormatException
import android.os.Build
import android.os.StrictMode

import com.google.gson.Gson

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.UUID

import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.entities.myxd.DeviceAuthenticationRequest
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration
import pt.xd.xdmapi.entities.myxd.MyXDCredentials
import pt.xd.xdmapi.entities.myxd.MyXDMobileId
import pt.xd.xdmapi.entities.myxd.SmartReconnect
import pt.xd.xdmapi.networkutils.XDApi
import pt.xd.xdmapi.utils.Application
import pt.xd.xdmapi.utils.Device

class DeviceAuthClient(private var ctx: Context, private var credentials: MyXDCredentials?) {


    companion object {
        const val Port = 8978
    }

    @Throws(Exception::class)
    fun requestDeviceConfiguration(): DeviceConfiguration {

        // Checked before anything is sent; the caller gets a FormatException, not a network error.
        if (credentials == null) {
            throw FormatException("This function needs a credential")
        }

        val wifiManager = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val xdApp = Application.get(ctx)
        val json = Gson()


        val request = DeviceAuthenticationRequest().also {
            it.applicationId = xdApp.getId()
            it.authorizationCode = credentials!!.authorization
            it.deviceId = xdApp.deviceId
            it.alias = Device.getModel()
        }

        // The [EOM] suffix marks the end of the message; the same marker is stripped from the
        // reply before parsing.
        val requestJson = "${json.toJson(request)}[EOM]"
        // Permits all on the current thread so the blocking socket calls below are not rejected on
        // the main thread; the looser policy stays in place after the method returns.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        val socket = DatagramSocket()
        socket.broadcast = true
        // receive throws SocketTimeoutException after 5000 ms with no reply, and this reaches the
        // caller.
        socket.soTimeout = 5000

        val sendData = requestJson.toByteArray()
        // A reply longer than 32768 bytes is cut to this size by DatagramPacket.
        val receiveData = ByteArray(32768)

        val packet = DatagramPacket(sendData, sendData.size, Device.getBroadcastAddress(wifiManager), Port)
        val receiverPacket = DatagramPacket(receiveData, receiveData.size)
        // The socket is closed once the answer is in, or when sending or waiting fails
        socket.use { socket.send(packet); socket.receive(receiverPacket) }
        // Only the received length is decoded, not the whole buffer.
        val input = String(receiveData, 0, receiverPacket.length)

        // The server signals rejection inside the text, so the 602 code is thrown before any JSON
        // parsing.
        if (input.contains("ERROR602")) {
            throw MobileException(602)
        }

        val configuration: DeviceConfiguration = json.fromJson(input
                .replace("[EOM]", ""), DeviceConfiguration::class.java)

        val mobileId = MyXDMobileId()
        mobileId.alias = Build.PRODUCT
        mobileId.applicationId = xdApp.getId()
        // A new random UUID on each call, so each successful request registers a new configuration
        // id.
        mobileId.configurationId = UUID.randomUUID().toString()
        mobileId.deviceId = xdApp.deviceId

        val credentialsId = credentials?.credentialId
        // If the credentials hold a non-empty id, registration runs on the calling thread and its
        // exceptions reach the caller; otherwise the id is taken from the server's reply.
        if (credentialsId.isNullOrEmpty().not()) {
            mobileId.credentialsId = credentials!!.credentialId
            XDApi.apiClient.addConfiguration(mobileId)
        } else {
            // Without stored credentials, the id from the received configuration is registered in the background
            val runnable = Runnable {
                mobileId.credentialsId = configuration.credentialId
                try {
                    XDApi.apiClient.addConfiguration(mobileId)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The method returns without waiting for this thread, and a failed registration is
            // only printed.
            Thread(runnable).start()
        }


        return configuration
    }

    @Throws(Exception::class)
    fun requestSmartReconnect(): DeviceConfiguration {
        val wifiManager = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val xdApp = Application.get(ctx)
        val json = Gson()


        val request = SmartReconnect().also {
            it.token = xdApp.token
        }

        // The SMARTRECON prefix comes before the JSON, and the reply uses the same [EOM] framing.
        val requestJson = "SMARTRECON${json.toJson(request)}[EOM]"
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        val socket = DatagramSocket()
        socket.broadcast = true
        socket.soTimeout = 5000

        val sendData = requestJson.toByteArray()
        val receiveData = ByteArray(32768)

        val packet = DatagramPacket(sendData, sendData.size, Device.getBroadcastAddress(wifiManager), Port)
        val receiverPacket = DatagramPacket(receiveData, receiveData.size)
        // The socket is closed once the answer is in, or when sending or waiting fails
        socket.use { socket.send(packet); socket.receive(receiverPacket) }
        val input = String(receiveData, 0, receiverPacket.length)


        // The reply is parsed as it comes, with only the [EOM] marker removed.
        val configuration: DeviceConfiguration = json.fromJson(
                input
                        .replace("[EOM]", ""), DeviceConfiguration::class.java)

        return configuration
    }

}
