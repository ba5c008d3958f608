package pt.xd.xdmapi.networkutils

import android.content.Context

import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket

import pt.xd.xdmapi.socket_tasks.SocketXDConnectionsAsyncTask
import pt.xd.xdmapi.utils.Application

/**
 * Sends a message to the POS of the saved device configuration and reads its answer. With a task,
 * the answer goes to the task's messageReceived.
 */
class TCPClient {
    private val context: Context
    private var task: SocketXDConnectionsAsyncTask? = null

    constructor(context: Context) {
        this.context = context
    }

    constructor(task: SocketXDConnectionsAsyncTask) {
        this.context = task.context
        this.task = task
    }

    /**
     * Returns 0 when the answer was read, 1 when the POS could not be reached (or none is saved)
     * and 2 when no answer arrived within responseTimeout milliseconds
     */
    fun sendMessage(message: String, connectTimeout: Int, responseTimeout: Int): Int {
        val application = Application.get(context)
        val serverIp = application.serverIp
        if (serverIp.isNullOrEmpty())
            return 1

        Socket().use { socket ->
            try {
                socket.connect(InetSocketAddress(serverIp, application.serverPort), connectTimeout)
                socket.soTimeout = responseTimeout
                socket.getOutputStream().write(message.toByteArray(Charsets.UTF_8))
                socket.getOutputStream().flush()
            } catch (e: IOException) {
                e.printStackTrace()
                return 1
            }

            // The answer ends with "[EOM]", is a plain "MESSAGEOK", or ends with the stream
            val answer = StringBuilder()
            try {
                val reader = InputStreamReader(socket.getInputStream(), Charsets.UTF_8)
                val buffer = CharArray(32768)
                while (!answer.endsWith("[EOM]") && answer.toString() != "MESSAGEOK") {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    answer.append(buffer, 0, read)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return 2
            }
            if (answer.isEmpty())
                return 2

            task?.messageReceived(answer, this)
            return 0
        }
    }
}
