package pt.xd.xdmapi.socket_tasks

import android.content.Context
import android.os.AsyncTask

import pt.xd.xdmapi.ProgressDialogAsyncTask
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.networkmessages.PostDataListMessage
import pt.xd.xdmapi.networkmessages.SyncVars
import pt.xd.xdmapi.networkutils.TCPClient

/**
 * Base of the tasks that send a message to the POS (message[0]) and handle its answer. The
 * subclass sends it with a TCPClient in doInBackground; the client hands the answer to
 * messageReceived.
 */
abstract class SocketXDConnectionsAsyncTask : AsyncTask<String, Void, Int?> {
    val context: Context
    var dialogTask: ProgressDialogAsyncTask? = null
    var toActivity: SendDataFromAsyncTaskToActivity? = null
        private set
    var error: MobileException? = null
    // The parsed answer, e.g. the list of a POSTDATALIST
    var serverAnswer: Any? = null
    // Milliseconds to wait for the POS
    val responseTimeout = 10000

    // shouldAlert: whether the caller wants failures shown; this base shows nothing itself
    constructor(context: Context, shouldAlert: Boolean) {
        this.context = context
    }

    constructor(context: Context, shouldAlert: Boolean, dialogTask: ProgressDialogAsyncTask) :
            this(context, shouldAlert) {
        this.dialogTask = dialogTask
    }

    fun setToActivity(toActivity: SendDataFromAsyncTaskToActivity?) {
        this.toActivity = toActivity
    }

    /**
     * Returns 0 when the sync was aborted, so the network step is skipped; null otherwise
     */
    override fun doInBackground(vararg message: String): Int? {
        return if (SyncVars.aborted) 0 else null
    }

    override fun onPostExecute(state: Int?) {
        // When the last task of the sync has ended, the next sync starts from scratch
        if (SyncVars.countRuns >= SyncVars.neededRuns) {
            SyncVars.countRuns = 0
            SyncVars.neededRuns = 0
            SyncVars.aborted = false
        }
    }

    /**
     * A POSTDATALIST goes to handlePostDataList and counts as handled. Anything else is left to
     * the subclass (false).
     */
    open fun handleResponse(message: StringBuilder, tcpClient: TCPClient): Boolean {
        val messageStr = message.toString()
        if (messageStr.startsWith(PostDataListMessage.Grammar.POST_DATA_LIST_IDENTIFIER)) {
            handlePostDataList(PostDataListMessage.parse(messageStr))
            return true
        }
        return false
    }

    open fun handlePostDataList(message: PostDataListMessage): Boolean {
        return false
    }

    open fun messageReceived(message: StringBuilder, tcpClient: TCPClient) {
        handleResponse(message, tcpClient)
    }
}
