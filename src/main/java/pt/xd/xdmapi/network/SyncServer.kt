/*
 * Listens on one port number for UDP datagrams and TCP connections at the same time, answering
 * each received message with "MESSAGEOK". startListening starts one thread per protocol, and each
 * message is passed to every registered listener of its kind on that thread. keepRunning and the
 * socket fields are shared between those threads and stopListening. stopListening clears the flag
 * and closes the sockets, so the blocked receive and accept calls throw and the loops end instead
 * of restarting. After any other socket error, each listener closes its socket and, while the flag
 * is still set, calls itself again to reopen the port.
 */
package pt.xd.xdmapi.network

import android.util.Log

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.SocketException

/**
 * UDP and TCP can both bind the default 8988 because they are separate protocols.
 */
class SyncServer(private val port: Int = 8988) {
    private var keepRunning = true
    private val syncListeners = arrayListOf<OnSyncMessageReceivedListener>()
    private val broadcastListeners = arrayListOf<OnBroadcastMessageReceivedListener>()
    private var server: ServerSocket? = null
    private var broadcastServer: DatagramSocket? = null

    /**
     * Each call adds one more listener, duplicates included. Nothing removes them.
     */
    fun setOnBroadcastReceivedListener(listener: OnBroadcastMessageReceivedListener) {
        this.broadcastListeners.add(listener)
    }

    fun setOnMessageReceivedListener(listener: OnSyncMessageReceivedListener) {
        this.syncListeners.add(listener)
    }


    /**
     * Nothing sets keepRunning back to true, so once stopListening has run, new threads open their
     * sockets but their loops exit at once.
     */
    fun startListening() {
        broadcastServerThread = Thread(Runnable { listenToBroadcasts() })
        messageServerThread = Thread(Runnable { listenToMessages() })

        broadcastServerThread!!.start()
        messageServerThread!!.start()
    }

    fun stopListening() {
        // The flag is cleared before the closes below. The exceptions those closes cause then find
        // keepRunning false, so neither listener calls itself again.
        keepRunning = false
        server?.let {
            try {
                it.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            messageServerThread = null
            server = null
        }
        broadcastServer?.let {
            it.close()
            broadcastServerThread = null
            broadcastServer = null
        }
    }

    fun isShuttingDown(): Boolean {
        return !keepRunning
    }

    private fun listenToBroadcasts() {
        try {
            broadcastServer = DatagramSocket(port)

            // The buffer is at least as large as any UDP datagram. It is reused for every packet,
            // and dp.length limits the decode to the bytes just received.
            val lMsg = ByteArray(65536)
            var dp: DatagramPacket
            while (keepRunning) {
                dp = DatagramPacket(lMsg, lMsg.size)
                broadcastServer!!.receive(dp)
                val strMsg = String(dp.data, 0, dp.length, Charsets.UTF_8)
                val serverIP = dp.address
                val serverPort = dp.port
                val responseString = "MESSAGEOK"
                // The reply goes to the address and port taken from the received packet, and it is
                // sent before any listener runs.
                dp = DatagramPacket(responseString.toByteArray(Charsets.UTF_8), responseString.length, serverIP, serverPort);
                broadcastServer!!.send(dp)

                broadcastListeners.forEach {
                    it.onMessageReceived(strMsg)
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
            broadcastServer?.close()
            // A port still in use is tried again a second later, not at once
            Thread.sleep(1000)
            if (keepRunning) {
                listenToBroadcasts()
            }
        } catch (e: IOException) {
            // Other I/O errors restart the listener at once, without the one-second wait.
            e.printStackTrace()
            broadcastServer?.close()
            if (keepRunning) {
                listenToBroadcasts()
            }
        }
    }

    private fun listenToMessages() {
        try {
            server = ServerSocket(port)

            Log.d("Service", "TCP socket running on ${server!!.localSocketAddress}:${server!!.localPort}")

            // A message longer than 32768 chars is put together across several reads in received.
            val buffer = 32768
            val messageBuffer = CharArray(buffer)
            var messageRead: Int
            outer@ while (keepRunning) {
                val socket = server!!.accept()
                // The reader decodes with the platform default charset, while writeBytes below
                // sends only the low byte of each char.
                val bufferedReader = BufferedReader(InputStreamReader(socket.getInputStream()))
                // Each message on the connection ends with "[EOM]"; the end of the stream closes it
                // and goes back to accept
                while (true) {
                    var received = ""
                    do {
                        // A result of -1 (end of stream) or 0 closes this client and goes back to
                        // accept. Only one client is served at a time.
                        messageRead = bufferedReader.read(messageBuffer, 0, buffer)
                        if (messageRead <= 0) {
                            socket.close()
                            continue@outer
                        }
                        val currentPart = String(messageBuffer, 0, messageRead)
                        if (currentPart.isNotEmpty()) {
                            received += currentPart
                        }
                    } while (!received.endsWith("[EOM]"))
                    Log.d("DataSync", "Received: $received")
                    syncListeners.forEach {
                        it.onMessageReceived(received)
                    }
                    val outStream = DataOutputStream(socket.getOutputStream())
                    val responseString = "MESSAGEOK"
                    // The acknowledgement is written only after every listener has returned.
                    outStream.writeBytes(responseString)
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
            try {
                server?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // A port still in use is tried again a second later, not at once
            Thread.sleep(1000)
            if (keepRunning) {
                listenToMessages()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            try {
                server?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            if (keepRunning) {
                listenToMessages()
            }
        }
    }

    companion object {
        /**
         * These references live in the companion, so they are shared by all instances, and a
         * second instance's startListening overwrites them.
         */
        private var broadcastServerThread: Thread? = null
        private var messageServerThread: Thread? = null
    }
}
