/*
 * Shows the zone filter dialog and, on creation, asks the server for the list of board zones. The
 * request runs in a background task on the serial executor. Results come back through the
 * SendDataFromAsyncTaskToActivity callbacks this activity implements.
 */
package pt.xd.kitchendisplay

import android.app.Activity
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager

import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.BoardInfo
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.networkmessages.DeliverableMessage
import pt.xd.xdmapi.networkmessages.GetDataListMessage
import pt.xd.xdmapi.networkmessages.SyncVars

class Dialog_Filter_Zones : Activity(), SendDataFromAsyncTaskToActivity {
    private var prefs: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val theme = prefs!!.getString("pref_key_theme", "1")
        if (theme == "1")
            setTheme(R.style.AppTheme_Dark)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.filter_zones_dialog)

        val command = GetDataListMessage(MobileBoardZone::class.java, Application.get(this).token)

        val message: DeliverableMessage = command.makeDeliverable()
        // neededRuns is raised before the task starts, so the shared run count in onPostExecute
        // treats this request as part of the current sync.
        SyncVars.neededRuns++
        GetAsyncTaskLocalData(this, this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, message.prepMessage)


    }

    /**
     * Checks the class of the first element to tell a zone list apart from other lists; an empty
     * list is skipped.
     */
    override fun transferList(list: ArrayList<Any>) {
        if(list.size > 0)
            if(list[0].javaClass == MobileBoardZone::class.java) {


            }
    }

    override fun transferBoardInfo(boardInfo: BoardInfo?) {

    }

    override fun transferException(exception: MobileException) {

    }

    override fun transferInt(id: Int) {}
}
