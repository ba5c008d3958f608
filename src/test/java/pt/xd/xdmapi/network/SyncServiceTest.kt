/*
 * Runs the kitchen app's sync service end to end over loopback sockets. The setup pairs a fake POS
 * under licence LIC-1, starts the service and blocks until both its TCP and UDP listeners answer,
 * so every test starts against live servers. Orders go in over TCP as Base64 JSON create messages,
 * and the tests check where they land: in the start screen's fragment list, or in the service's
 * buffer while the screen is paused. ADDME and ADDEDBY messages test pairing with the POS, and the
 * teardown destroys whichever service is current before closing the POS.
 */
package pt.xd.xdmapi.network

import android.app.Service
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
import com.google.gson.Gson
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pt.xd.kitchendisplay.FakePos
import pt.xd.kitchendisplay.LoopbackHost
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.StartActivity
import pt.xd.kitchendisplay.dashboardviews.ViewFragment
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.networkmessages.SyncMessage
import pt.xd.xdmapi.service.SyncService
import pt.xd.xdmapi.udpclient.AddMeKitchenBroadcast
import pt.xd.xdmapi.udpclient.AddMeKitchenMessage

/** The app's SyncService with its SyncServer on 8988 (or the port of the settings), reached over real sockets on 127.0.0.1 */
@RunWith(RobolectricTestRunner::class)
class SyncServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The setup pairs it, and the tests read what the app sent it through next, which gives null
     * when nothing came.
     */
    private val pos = FakePos()
    /**
     * Reassigned when the port test restarts the service, so tearDown destroys the current one.
     */
    private lateinit var service: ServiceController<pt.xd.kitchendisplay.service.SyncService>

    @Before
    fun setUp() {
        LoopbackHost.wifiOnLoopback()
        // This licence decides which ADDME gets answered in the licence test.
        pos.pair(license = "LIC-1")
        service = LoopbackHost.syncService()
        // both servers up before the test (and before onDestroy closes them)
        socket().close()
        udp("PING;[EOM]")
    }

    @After
    fun tearDown() {
        service.destroy()
        pos.close()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.DEFAULT)

    private fun socket(port: Int = 8988): Socket {
        // Up to 50 tries 50 ms apart, about 2.5 s, while the server thread may still be binding;
        // only refused connections are retried.
        repeat(50) {
            try {
                return Socket(InetAddress.getLoopbackAddress(), port)
            } catch (e: ConnectException) {
                Thread.sleep(50)
            }
        }
        throw AssertionError("nothing listens on TCP $port")
    }

    // Sends one message to the app's TCP port, ends the connection and returns all the answer up
    // to the app's own close
    private fun tcp(message: String, port: Int = 8988): String = socket(port).use {
        // A server that never closes fails the test after 5 s instead of hanging it.
        it.soTimeout = 5000
        it.getOutputStream().write(message.toByteArray())
        // The half-close tells the app the message is complete while the input side stays open for
        // its reply.
        it.shutdownOutput()
        String(it.getInputStream().readAllBytes())
    }

    // Sends one datagram to the app's UDP 8988 and waits for its MESSAGEOK
    private fun udp(message: String) {
        DatagramSocket().use { socket ->
            socket.soTimeout = 100
            val data = message.toByteArray()
            // Resent on each 100 ms timeout, up to about 5 s, because a datagram sent before the
            // port is bound is lost.
            repeat(50) {
                socket.send(DatagramPacket(data, data.size, InetAddress.getLoopbackAddress(), 8988))
                try {
                    // Only the arrival of a reply matters; anything longer than 64 bytes is cut
                    // off unread.
                    socket.receive(DatagramPacket(ByteArray(64), 64))
                    return
                } catch (e: SocketTimeoutException) {
                }
            }
        }
        throw AssertionError("nothing listens on UDP 8988")
    }

    private fun orderMessage(id: Int): String {
        val order = MobileKitchenOrder().apply {
            orderId = id
            content = arrayListOf(MobileKitchenOrderContent().apply { guid = "g$id"; quantity = 1.0; printer = 1 })
        }
        // The JSON is Base64-encoded before going into OBJECT, the form the POS sends.
        val message = SyncMessage(b64(Gson().toJson(order)))
        message.setOperation(SyncMessage.Grammar.OPERATION_CREATE)
        message.setObjectType(MobileKitchenOrder::class.java)
        return message.makeDeliverable().prepMessage
    }

    @Test
    fun orderOverTcpReachesTheStartScreenAndWaitsWhileItIsPaused() {
        val screen = Robolectric.buildActivity(StartActivity::class.java).setup()
        idle()
        // The list is read from the fragment, so it reflects only what the screen received.
        fun shown() = (screen.get().supportFragmentManager.findFragmentById(R.id.fragment) as ViewFragment)
            .receivedOrders!!.map { it.orderId }

        // The reply is exactly MESSAGEOK, and readAllBytes returns because the app then closes the
        // connection.
        assertEquals("MESSAGEOK", tcp(orderMessage(7)))
        idle()
        assertEquals(listOf(7), shown())

        // While paused, order 8 stays in the service buffer and the screen still shows only 7.
        screen.pause()
        idle()
        tcp(orderMessage(8))
        idle()
        assertEquals(listOf(7), shown())
        assertEquals(1, service.get().buffer.size)

        // Resuming hands the buffered order over in arrival order and empties the buffer.
        screen.resume()
        idle()
        assertEquals(listOf(7, 8), shown())
        assertTrue(service.get().buffer.isEmpty())

        // a service started with another port in the device settings listens on that port
        service.destroy()
        // Written before the new service starts, because the port comes from the settings at
        // start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_port", "8990").commit()
        service = LoopbackHost.syncService()
        // the system restarts a sticky service without an intent
        assertEquals(Service.START_STICKY, (service.get() as Service).onStartCommand(null, 0, 2))
        assertEquals("MESSAGEOK", tcp(orderMessage(9), 8990))
        idle()
        assertEquals(listOf(7, 8, 9), shown())
        screen.pause().stop().destroy()
    }

    @Test
    fun serverTakesItsPortOnceAnotherSocketLetsGoOfIt() {
        // Port 0 picks a free port, and holding it keeps SyncServer from binding.
        val holder = ServerSocket(0)
        val server = SyncServer(holder.localPort)
        server.startListening()
        Thread.sleep(2500)
        // it tries again a second later, not at once over and over until its stack runs out
        val tries = Thread.getAllStackTraces().values.maxOf { stack -> stack.count { it.methodName == "listenToMessages" } }
        assertTrue("$tries tries", tries in 2..4)
        // Once the port is free, socket gives the server's next try up to 2.5 s to bind.
        holder.close()
        try {
            socket(holder.localPort).close()
        } finally {
            // Stops the server thread even when the connect fails.
            server.stopListening()
        }
    }

    @Test
    fun addMeWithThePairedLicenceIsAnsweredOverTcpToTheSavedPos() {
        fun addMe(license: String) = "ADDME;SERVERIDENTIFIER=" +
            b64(Gson().toJson(MobileServerIdentifier().apply { ip = "127.0.0.1"; licenseIdentification = license })) + ";[EOM]"

        // A different licence is not answered, so nothing reaches the POS.
        udp(addMe("OTHER"))
        assertNull(pos.next(1))

        udp(addMe("LIC-1"))
        val answer = AddMeKitchenMessage.parse(pos.next()!!)
        assertEquals("LIC-1", answer.identifier!!.licenseIdentification)
        // The answer carries the app's own TCP port.
        assertEquals(8988, answer.identifier!!.port)
    }

    @Test
    fun announceReachesThePosAndItsAddedByAnswerIsCounted() {
        // This socket plays the POS's UDP listener on a free loopback port.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { posUdp ->
            posUdp.soTimeout = 5000
            AddMeKitchenBroadcast(app, posUdp.localPort, MobileServerIdentifier.get(app), null).send()
            val packet = DatagramPacket(ByteArray(4096), 4096)
            posUdp.receive(packet)
            val heard = AddMeKitchenMessage.parse(String(packet.data, 0, packet.length)).identifier!!
            assertEquals("127.0.0.1", heard.ip)
            assertEquals("LIC-1", heard.licenseIdentification)
        }

        // connectedDevices is static and outlives each test, so it is cleared first.
        SyncService.connectedDevices.clear()
        val posIdentifier = MobileServerIdentifier().apply { ip = "127.0.0.9"; port = pos.port; terminalId = 1 }
        tcp("ADDEDBY;SERVERIDENTIFIER=" + b64(Gson().toJson(posIdentifier)) + ";[EOM]")
        assertEquals(listOf("127.0.0.9"), SyncService.connectedDevices.toList())
    }
}
