/*
 * Stands in for the POS on a free loopback port: a daemon thread accepts one connection at a time,
 * reads one message, queues it for next() and writes the answer. pair() saves a configuration
 * pointing at this port.
 */
package pt.xd.kitchendisplay

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration

/**
 * A TCP peer on 127.0.0.1 in the POS's place: keeps each message it receives (up to "[EOM]") and
 * answers it with [answer].
 */
class FakePos(private val answer: (String) -> String = { "MESSAGEOK" }) : Closeable {
    // Port 0 lets the system pick a free port, which port reads back.
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val received = LinkedBlockingQueue<String>()
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                try {
                    // Errors are ignored, including the one accept throws once close() shuts the
                    // socket, which then ends the loop.
                    server.accept().use { serve(it) }
                } catch (e: IOException) {
                }
            }
        }
    }

    private fun serve(socket: Socket) {
        val reader = socket.getInputStream().bufferedReader()
        val message = StringBuilder()
        while (!message.endsWith("[EOM]")) {
            val c = reader.read()
            // A stream that ends before [EOM] drops the message: nothing is queued or answered.
            if (c < 0) return
            message.append(c.toChar())
        }
        received.add(message.toString())
        // use closes the socket after the write, so an empty answer is a close without any reply.
        socket.getOutputStream().write(answer(message.toString()).toByteArray())
    }

    // The next message received, or null after the timeout
    fun next(seconds: Long = 5): String? = received.poll(seconds, TimeUnit.SECONDS)

    // Saves a pairing whose POS is this peer
    fun pair(license: String = "LIC-1", token: String = "token-1", terminal: Int = 2) {
        val configuration = DeviceConfiguration()
        configuration.license = license
        configuration.token = token
        configuration.terminal = terminal
        configuration.serverIp = "127.0.0.1"
        configuration.serverPort = port
        Application[RuntimeEnvironment.getApplication()].saveDeviceConfiguration(configuration)
    }

    override fun close() = server.close()
}
