/*
 * Activity that applies the same theme preference as the other dialogs, shows filter_zones_dialog
 * and requests the MobileBoardZone list using the application token. The request is built as a
 * GetDataListMessage and run by GetAsyncTaskLocalData. This activity is passed to that task as its
 * SendDataFromAsyncTaskToActivity target for the transfer callbacks.
 */
package pt.xd.kitchendisplay.dialogs

import android.app.Activity
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager

import pt.xd.kitchendisplay.GetAsyncTaskLocalData
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.BoardInfo
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.networkmessages.GetDataListMessage
import pt.xd.xdmapi.networkmessages.SyncVars

class FilterZonesDialog : Activity(), SendDataFromAsyncTaskToActivity {

    private lateinit var prefs: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if(prefs.getString("pref_key_theme", "1") == "1"){
            setTheme(R.style.AppTheme_Dark)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.filter_zones_dialog)

        val syncObj = GetDataListMessage(MobileBoardZone::class.java, Application.get(this).token).makeDeliverable()
        // neededRuns is raised before the task starts; SERIAL_EXECUTOR runs the task one at a
        // time, after any tasks queued earlier on that executor.
        SyncVars.neededRuns++
        GetAsyncTaskLocalData(this, this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, syncObj.prepMessage)
    }

    override fun transferBoardInfo(boardInfo: BoardInfo?) {
    }

    override fun transferException(exception: MobileException) {
    }

    override fun transferInt(id: Int) {
    }

    override fun transferList(list: ArrayList<Any>) {
    }
}
