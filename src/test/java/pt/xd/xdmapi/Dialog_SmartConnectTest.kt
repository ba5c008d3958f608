/*
 * Tests the smart-connect pairing dialog against a UDP responder bound to the loopback pairing
 * port, which stands in for the POS. A daemon thread records every request in requests. It answers
 * with the configuration as JSON when the request carries authorization code 1234, or is a
 * SMARTRECON with token tok-9; any other request gets ERROR602. Every answer ends with [EOM]. The
 * tests open the dialog from the start screen's button, type a code, press the positive button and
 * poll the main looper. Results are checked on the dialog, the start screen, and the settings read
 * through Application.get.
 */
package pt.xd.xdmapi

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import com.google.gson.Gson
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pt.xd.kitchendisplay.LoopbackHost
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.StartActivity
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration
import pt.xd.xdmapi.udpclient.DeviceAuthClient
import pt.xd.xdmapi.utils.Application

@RunWith(RobolectricTestRunner::class)
class Dialog_SmartConnectTest {
    /**
     * A getter, so each use returns the application of the test that is currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val configuration = DeviceConfiguration().apply {
        license = "LIC-9"; token = "tok-9"; terminal = 4; serverIp = "127.0.0.1"; serverPort = 8987
    }

    // The POS's pairing port: the right code (or SMARTRECON with the right token) gets the configuration
    private val peer = DatagramSocket(DeviceAuthClient.Port, InetAddress.getLoopbackAddress())
    private val requests = LinkedBlockingQueue<String>()

    @Before
    fun setUp() {
        LoopbackHost.wifiOnLoopback()
        // A daemon thread, so the responder never keeps the JVM running after the tests.
        thread(isDaemon = true) {
            val buffer = ByteArray(32768)
            try {
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    peer.receive(packet)
                    // Only packet.length bytes are read, because the reused buffer may still hold
                    // bytes from a longer earlier request.
                    val request = String(buffer, 0, packet.length)
                    requests.add(request)
                    val right = request.contains("\"authorizationCode\":\"1234\"") ||
                            request.startsWith("SMARTRECON") && request.contains("\"token\":\"tok-9\"")
                    val answer = (if (right) Gson().toJson(configuration) else "ERROR602") + "[EOM]"
                    // The reply goes back to the address and port the request came from.
                    peer.send(DatagramPacket(answer.toByteArray(), answer.length, packet.socketAddress))
                }
            } catch (e: SocketException) {
            }
        }
    }

    @After
    fun tearDown() = peer.close()

    // Opens smart connect from the start screen's button while not paired
    private fun open(start: StartActivity): Pair<Dialog_SmartConnect, android.content.Intent> {
        start.findViewById<android.view.View>(R.id.fab).performClick()
        val request = shadowOf(start).nextStartedActivityForResult
        // Checks the request code, because receiveResult later delivers the result under this same
        // intent.
        assertEquals(Dialog_SmartConnect.REQUEST_CODE, request.requestCode)
        return Robolectric.buildActivity(Dialog_SmartConnect::class.java, request.intent).setup().get() to request.intent
    }

    private fun connect(dialog: Dialog_SmartConnect, code: String, until: () -> Boolean) {
        dialog.codeText.setText(code)
        dialog.dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Polls at most 100 times, 50 ms apart (about 5 seconds), and idles the looper each time
        // so callbacks from the network reply run. It returns as soon as until() holds and does
        // not fail on timeout; the caller's assertions decide.
        for (i in 1..100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun rightCodePairsTheStartScreen() {
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val (dialog, intent) = open(start)
        connect(dialog, "1234") { dialog.isFinishing }
        // poll() without a timeout returns null when nothing is queued, so the !! fails if no
        // request was sent.
        assertTrue(requests.poll()!!.contains("\"applicationId\":3"))
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).resultCode)

        // Destroyed in the finally block, so the service stops even when an assertion fails.
        val service = LoopbackHost.syncService()
        try {
            // Delivers the dialog's result intent to the start screen, as finishing the dialog for
            // a result would.
            shadowOf(start).receiveResult(intent, Activity.RESULT_OK, shadowOf(dialog).resultIntent)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(start.getString(R.string.connectedto, "LIC-9"), start.findViewById<TextView>(R.id.infoText).text.toString())
            val header = start.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigationView).getHeaderView(0)
            assertEquals("LIC-9", header.findViewById<TextView>(R.id.licenseHeader).text.toString())
            assertEquals("127.0.0.1", Application.get(app).serverIp)
            assertEquals(8987, Application.get(app).serverPort)

            // Unlink returns the screen to the help text
            start.onNavigationItemSelected(start.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_unlink))
            assertEquals(start.getString(R.string.helpmessage0), start.findViewById<TextView>(R.id.infoText).text.toString())
            assertEquals("", Application.get(app).license)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun emptyOrWrongCodeSavesNothing() {
        val (dialog, _) = open(Robolectric.buildActivity(StartActivity::class.java).setup().get())

        // A blank code: until() returns true, so there is a single looper pass, which is enough
        // for the toast.
        connect(dialog, "  ") { true }
        assertEquals(app.getString(R.string.emptycode), ShadowToast.getTextOfLatestToast())
        // Waits 300 ms to confirm that the empty code sent nothing to the responder.
        assertNull(requests.poll(300, TimeUnit.MILLISECONDS))

        connect(dialog, "9999") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.wrongcode) }
        assertEquals(app.getString(R.string.wrongcode), ShadowToast.getTextOfLatestToast())
        // A wrong code keeps the dialog open and saves no license.
        assertFalse(dialog.isFinishing)
        assertEquals("", Application.get(app).license)
    }

    @Test
    fun smartReconnectSendsTheSavedToken() {
        Application.get(app).saveDeviceConfiguration(DeviceConfiguration().apply { license = "LIC-9"; token = "tok-9" })
        // The saved token matches, so the responder sends its configuration; serverPort 8987 comes
        // from that answer, not from the saved configuration.
        val answer = DeviceAuthClient(app, null).requestSmartReconnect()
        assertTrue(requests.poll()!!.startsWith("SMARTRECON"))
        assertEquals("LIC-9", answer.license)
        assertEquals(8987, answer.serverPort)

        // each request closes its socket
        fun descriptors() = File("/proc/self/fd").list()!!.size
        val before = descriptors()
        DeviceAuthClient(app, null).requestSmartReconnect()
        // An unchanged count means the second request left no socket open.
        assertEquals(before, descriptors())
    }
}
