package pt.xd.kitchendisplay

import android.content.Context
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import pt.xd.xdmapi.ProgressDialogAsyncTask
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.BoardInfo
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.networkmessages.GetDataListMessage
import pt.xd.xdmapi.networkmessages.PostDataListMessage
import pt.xd.xdmapi.networkmessages.SyncVars
import pt.xd.xdmapi.networkutils.TCPClient
import pt.xd.xdmapi.socket_tasks.SocketXDConnectionsAsyncTask
import pt.xd.xdmapi.utils.Device
import pt.xd.xdmapi.utils.MobileConstants
import pt.xd.xdmapi.utils.WriteToLog
import java.util.Locale

class GetAsyncTaskLocalData: SocketXDConnectionsAsyncTask {

    /**
     * Calls a superconstructor from SocketXDConnectionAsyncTask
     */
    constructor(context: Context, shouldAlert: Boolean):
            super(context, shouldAlert)
    /**
     * Alternate constructor. Recieves an instance SendDataFromAsyncTaskToActivity interface (i.e.
     * a fragment typically) and sets it as toActivity
     */
    constructor(context: Context, interfac: SendDataFromAsyncTaskToActivity):
            super(context, false) {
        setToActivity(interfac)
    }

    /**
     * Calls a superconstructor from SocketXDConnectionAsyncTask, but adds a customized ProgressDialogAsyncTask also
     */
    constructor(context: Context, dialogTask: ProgressDialogAsyncTask): super(
        context, true, dialogTask
    )

    /**
     * Background processing which occurs after onPreExecute(). Unless the parent's processing
     * returned 0, it runs the TCPClient() to connect to the host and send the data
     */
    override fun doInBackground(vararg message: String): Int? {
        val returnValue = super.doInBackground(*message)

        // The parent returning 0 skips the network step and this method also returns 0. Null or
        // any other value goes on to connect and send message[0].
        if (returnValue == null || returnValue != 0) {
            val client = TCPClient(this)
            // The second argument is half of responseTimeout and the third is the full value. For
            // example, 10000 gives 5000 and 10000.
            val state = client.sendMessage(message[0], responseTimeout / 2, responseTimeout)

            // A failing state ends with MobileException(500) (not reached) or 905 (no answer) in
            // both error and SyncVars.error. Any other state leaves error as it was.
            if (state == 1) {
                error = MobileException(500)
                SyncVars.error = error
            }
            else if (state == 2) {
                error = MobileException(905)
                SyncVars.error = error
            }

            //update SyncVars with errors, keeping an error with code 600
            if (SyncVars.error != null) {
                // A task without an error leaves a shared error of an earlier task in place, and
                // an error with code 600 is never replaced.
                if (error != null && SyncVars.error!!.code != 600) SyncVars.error = error
            }
            else SyncVars.error = error

            // The state returned here reaches onPostExecute.
            return state
        }

        return 0
    }

    /**
     * Overrides onPostExecute
     */
    override fun onPostExecute(state: Int?) {
        //counts this run; the block below runs only when all the asynctasks are finished
        SyncVars.countRuns++

        if (SyncVars.countRuns == SyncVars.neededRuns && SyncVars.error == null) {
            // The toast appears only for dialog-backed tasks, and only on the last of neededRuns
            // with no shared error.
            if (this.dialogTask != null) Toast.makeText(
                context, R.string.synced, Toast.LENGTH_SHORT
            ).show()

            //removes notification
            Device.dismissNotification(context, -1)
        }

        //call SendDataFromAsyncTaskToActivity
        if (this.toActivity != null) {
            // An answer takes precedence over an error. Having neither reports
            // MobileException(1000).
            if (serverAnswer == null && error != null)
                this.toActivity!!.transferException(error!!)
            else if (serverAnswer != null) {
                // The class must match exactly. Any other answer type, subclasses included, is
                // passed to no transfer method.
                if (serverAnswer!!.javaClass == BoardInfo::class.java)
                    this.toActivity!!.transferBoardInfo(serverAnswer as BoardInfo?)
                else if (serverAnswer!!.javaClass == ArrayList::class.java)
                    this.toActivity!!.transferList(serverAnswer as ArrayList<Any>)
            }
            else this.toActivity!!.transferException(MobileException(1000))
        }

        // Only critical errors abort the remaining sync.
        if (error != null && MobileException.isCritical(error!!))
            SyncVars.shouldAbort()

        // This is cleared after the last task of the sync so the next sync starts clean. It must
        // stay after the countRuns check above, which reads it.
        if (SyncVars.countRuns >= SyncVars.neededRuns) SyncVars.error = null

        //calls the parent's "onPostExecute()"
        super.onPostExecute(state)
    }

    /**
     * Handles the message which contains a data list
     */
    override fun handlePostDataList(message: PostDataListMessage): Boolean {
        val objectString = message.objectString
        val objectType = message.objectType

        var numObjects = 0

        try {
            //let's import the list of BoardZones -- if present!
            if (objectType == MobileBoardZone::class.java.name) {
                // Only MobileBoardZone lists are parsed. Any other objectType returns true and
                // leaves serverAnswer unchanged.
                val gson = Gson()
                val listType = object: TypeToken<ArrayList<MobileBoardZone>>() {
                }.type
                val newZones = gson.fromJson(objectString, listType)
                        as ArrayList<MobileBoardZone>

                //let's prepare to say the quantity of records which were imported
                if (this.dialogTask != null)
                    this.dialogTask!!.temporaryMessage = context.getString(R.string.loaded) +
                            " 0 " +
                            context.getString(R.string.of) +
                            " " +
                            newZones.size +
                            " " +
                            context.getString(R.string.zones).lowercase(Locale.getDefault()) +
                            "..."

                //just a loop to increase the imported quantity of records
                for (zone in newZones) {
                    // This only counts. With 12 zones the progress ends at "12 of 12". If a
                    // failure occurs, the count reached is written to the log.
                    numObjects++

                    if (this.dialogTask != null)
                        this.dialogTask!!.temporaryMessage = context.getString(R.string.loaded) +
                                " " + numObjects +
                                " " +
                                context.getString(R.string.of) +
                                " " +
                                newZones.size +
                                " " +
                                context.getString(R.string.zones).lowercase(Locale.getDefault()) +
                                "..."
                }

                // The answer is set only after the whole list has been walked.
                serverAnswer = newZones
            }
        } catch (e: Exception) {
            gotError()
            // The error is set before the rethrow so that it is reported even though the caller
            // sees the exception.
            error = MobileException(999, null, "")

            //writes to log stating where the import process did break
            WriteToLog.text(context, "$objectType - $numObjects")
            throw e
        } finally {
            // After gotError has emptied the message, this adds nothing, so the progress line
            // appears once, in red, on failure.
            endTransaction()
        }

        return true
    }

    private fun gotError() {
        // The message is flushed in red and then emptied so that endTransaction does not add it a
        // second time.
        if (this.dialogTask != null && this.dialogTask!!.temporaryMessage.isNotEmpty()) {
            this.dialogTask!!.addMessage(
                "<font color='red'>" + this.dialogTask!!.temporaryMessage + "</font>"
            )
            this.dialogTask!!.temporaryMessage = ""
        }
    }

    private fun endTransaction() {
        if (this.dialogTask != null && this.dialogTask!!.temporaryMessage.isNotEmpty()) {
            this.dialogTask!!.addMessage(
                "<font>" + this.dialogTask!!.temporaryMessage + "</font>"
            )
            this.dialogTask!!.temporaryMessage = ""
        }
    }

    /**
     * Overrides the method handleResponse(), handling the type of message which came
     */
    override fun handleResponse(message: StringBuilder, tcpClient: TCPClient): Boolean {
        // Messages the parent does not handle are always consumed here. Identifier 8 is parsed as
        // a Failure, and anything else becomes 1001.
        if (super.handleResponse(message, tcpClient)) return true

        val messageStr = message.toString()

        //if it is a Failure
        if (MobileConstants.getMessageIdentifier(messageStr) == 8)
        {
            val failure = GetDataListMessage.Failure.parse(messageStr)
            error = MobileException(failure.errorId, failure.errorDescription, null)
        }
        else error = MobileException(1001)

        return true
    }

    /**
     * Overrides method messageReceived() and runs handleResponse()
     */
    override fun messageReceived(message: StringBuilder, tcpClient: TCPClient) {
        try {
            if (this.dialogTask != null)
                // Parsing may replace this text. If it fails, gotError shows whichever text was
                // pending.
                this.dialogTask!!.temporaryMessage = context.getString(R.string.parsingdata)

            handleResponse(message, tcpClient)
        } catch (e: Exception) {
            // Any exception becomes 1000 and is logged, not rethrown.
            error = MobileException(1000, null, "")
            WriteToLog.exception(context, e)
        }
    }
}
