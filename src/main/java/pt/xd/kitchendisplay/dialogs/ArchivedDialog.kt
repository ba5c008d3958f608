/*
 * Activity that shows the order_dialog layout, using the dark theme when pref_key_theme is "1" or
 * unset; the theme is set before the content view. It listens for DataSyncReceiver.messageReceived
 * broadcasts only while resumed: the receiver registered in onResume is unregistered in onPause,
 * so those two calls must stay paired.
 */
package pt.xd.kitchendisplay.dialogs

import android.app.Activity
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager

import pt.xd.kitchendisplay.R
import pt.xd.xdmapi.network.DataSyncReceiver

class ArchivedDialog : Activity() {

    private lateinit var prefs: SharedPreferences
    private val receiver: DataSyncReceiver = DataSyncReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if(prefs.getString("pref_key_theme", "1") == "1"){
            setTheme(R.style.AppTheme_Dark)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.order_dialog)

    }

    override fun onResume() {
        super.onResume()
        // -- rodar receiver de sync
        //declarar
        val intentFilter = IntentFilter()
        intentFilter.addAction(DataSyncReceiver.messageReceived)
        registerReceiver(receiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver)
    }


}
