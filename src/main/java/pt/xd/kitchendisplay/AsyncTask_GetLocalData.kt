/*
 * Sends one request over a socket on a background thread, turns the server's reply or failure into
 * a result or an error code, and hands it to a listening activity. doInBackground first lets the
 * base class try; if that does not return 0, it sends the message through TCPClient, whose replies
 * arrive in messageReceived and go through handleResponse. handlePostDataList parses a zone list
 * into serverAnswer while updating the progress text kept in dialogTask.temporaryMessage, which
 * gotError or endTransaction then moves into the dialog's log. onPostExecute updates the run
 * counter and error slot in SyncVars, which every task of one sync shares.
 */
package pt.xd.kitchendisplay

import android.content.Context
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.UnsupportedEncodingException
import java.security.NoSuchAlgorithmException

import pt.xd.xdmapi.AsyncTask_SocketXDConnections
import pt.xd.xdmapi.ProgressDialog_AsyncTask
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.BoardInfo
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.networkmessages.GetDataListMessage
import pt.xd.xdmapi.networkmessages.PostDataListMessage
import pt.xd.xdmapi.networkmessages.SyncVars
import pt.xd.xdmapi.networkutils.TCPClient
import pt.xd.xdmapi.utils.Device
import pt.xd.xdmapi.utils.MobileConstants
import pt.xd.xdmapi.utils.WriteToLog

class AsyncTask_GetLocalData : AsyncTask_SocketXDConnections {

    constructor(context: Context,  shouldAlert: Boolean) : super(context, shouldAlert)

    constructor(context: Context,  interfac:SendDataFromAsyncTaskToActivity) : super(context,false) {
        toActivity = interfac
    }

    constructor(context: Context, dialogTask: ProgressDialog_AsyncTask) : super(context, true, dialogTask) {}

    override fun doInBackground(vararg message: String): Int? {
        // A base-class result of exactly 0 ends the task here, without a second send.
        val state = super.doInBackground(*message)
        if (state != null && state == 0) {
            return 0
        } else {
            // Half of responseTimeout and the full responseTimeout are passed as the two timeouts;
            // status 1 becomes error 500, status 2 becomes 905, and any other status keeps
            // whatever error the reply callbacks set.
            val state = TCPClient(this).sendMessage(message[0], responseTimeout / 2, responseTimeout)

            if (state == 1) {
                error = MobileException(500)
                SyncVars.error = error
            } else if (state == 2) {
                error = MobileException(905)
                SyncVars.error = error
            }
            // An error with code 600 already recorded is kept, and a run without an error keeps
            // any error already recorded
            if (SyncVars.error != null) {
                if (error != null && SyncVars.error!!.code != 600) {
                    SyncVars.error = error
                }
            } else
                SyncVars.error = error

            return state
        }
    }

    override fun onPostExecute(state: Int?) {
        // Each task counts one finished run, so with neededRuns at 3 only the third task to finish
        // can show the synced toast and dismiss the notification, and only if no task left an
        // error.
        SyncVars.countRuns++
        if (SyncVars.countRuns == SyncVars.neededRuns && SyncVars.error == null) {
            if (dialogTask != null) {
                Toast.makeText(this.context, R.string.synced, Toast.LENGTH_SHORT).show()
            }
            Device.DismissNotification(context, -1)
        }
        if (toActivity != null) {
            // Dispatch compares exact runtime classes, so an answer that is neither a BoardInfo
            // nor a plain ArrayList reaches no callback; no answer and no error is reported as
            // code 1000.
            if (serverAnswer == null && error != null)
                toActivity!!.transferException(error!!)
            else if (serverAnswer != null) {
                if (serverAnswer!!.javaClass == BoardInfo::class.java) {
                    toActivity!!.transferBoardInfo(serverAnswer as BoardInfo)
                } else if (serverAnswer!!.javaClass == ArrayList<Any>().javaClass) {
                    toActivity!!.transferList(serverAnswer as ArrayList<Any>)
                }
            } else
                toActivity!!.transferException(MobileException(1000))
        }
        // A critical error aborts the rest of the sync, even when this is not the last run.
        if (error != null && MobileException.IsCritical(error!!))
            SyncVars.ShouldAbort()
        // This is cleared after the last run of the sync so the next sync does not inherit its
        // errors.
        if (SyncVars.countRuns >= SyncVars.neededRuns) SyncVars.error = null
        super.onPostExecute(state)
    }


    @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class)
    override fun handlePostDataList(message: PostDataListMessage) : Boolean{
        val list = message.objectString
        val className = message.objectType


        // Counts the zones walked so far, so the log written on failure shows how far the loop
        // got.
        var i = 0
        try{
            if (className == MobileBoardZone::class.java.name) {
                val listType = object : TypeToken<ArrayList<MobileBoardZone>>() {}.type
                val boardZoneList = Gson().fromJson<ArrayList<MobileBoardZone>>(list, listType)

                if(dialogTask != null)
                    // The progress text counts from 0 up to the list size; with 5 zones it ends at
                    // 5 of 5.
                    dialogTask!!.temporaryMessage = context.getString(R.string.loaded) + " " + i + " " + context.getString(R.string.of) + " " + boardZoneList.size + " " + context.getString(R.string.zones).toLowerCase() + "..."
                for (kitchenArea in boardZoneList) {
                    i++
                    if(dialogTask != null)
                        dialogTask!!.temporaryMessage = context.getString(R.string.loaded) + " " + i + " " + context.getString(R.string.of) + " " + boardZoneList.size + " " + context.getString(R.string.zones).toLowerCase() + "..."
                }
                // Only a MobileBoardZone list sets an answer; any other objectType leaves
                // serverAnswer as it was and still returns true.
                serverAnswer = boardZoneList
            }



        }
        catch (ex:Exception) {
            // Marks the pending progress text red, records error 999, logs the class name with the
            // count, and rethrows; the finally block still runs.
            gotError()
            error = MobileException(999,null,"")
            WriteToLog.Text(context,className+" - "+i)
            throw ex
        }
        finally {
            endTransaction()
        }



        return true
    }

    /**
     * Clearing the text here means endTransaction in the finally block finds it empty and does not
     * log it a second time.
     */
    private fun gotError() {
        if(dialogTask != null && dialogTask!!.temporaryMessage.isNotEmpty()) {
            dialogTask!!.addMessage("<font color='red'>"+dialogTask!!.temporaryMessage+"</font>")
            dialogTask!!.temporaryMessage = ""
        }
    }

    /**
     * Moves any pending progress text into the dialog's log without colour and clears it.
     */
    private fun endTransaction() {
        if(dialogTask != null && dialogTask!!.temporaryMessage.isNotEmpty()) {
            dialogTask!!.addMessage("<font>"+dialogTask!!.temporaryMessage+"</font>")
            dialogTask!!.temporaryMessage = ""
        }
    }

    @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class)
    override fun handleResponse(message: StringBuilder, tcpClient: TCPClient) : Boolean {
        // A reply not handled by the base class always returns true: identifier 8 is parsed as a
        // failure carrying its own code and description, and anything else becomes 1001.
        if (super.handleResponse(message, tcpClient))
            return true

        val myString = message.toString()


        if (MobileConstants.GetMessageIdentifier(myString) == 8) {
            val failure = GetDataListMessage.Failure.Parse(myString)
            error = MobileException(failure.errorId, failure.errorDescription, null)
            return true
        } else {
            error = MobileException(1001)
            return true
        }
    }

    /**
     * Parsing exceptions are caught here, recorded as error 1000 and logged, so they never reach
     * TCPClient.
     */
    override fun messageReceived(message: StringBuilder, tcpClient: TCPClient) {
        try {
            if (dialogTask != null) {
                dialogTask!!.temporaryMessage = context.getString(R.string.parsingdata)
            }
            this.handleResponse(message, tcpClient)
        } catch (ex: Exception) {
            error = MobileException(1000, null, "")
            WriteToLog.Exception(context, ex)
        }
    }
}
