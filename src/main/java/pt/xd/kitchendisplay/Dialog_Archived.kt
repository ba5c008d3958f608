/*
 * Shows the order dialog layout, in the dark theme when the theme preference is "1", which is also
 * its default. It holds a DataSyncReceiver registered only between onResume and onPause.
 */
package pt.xd.kitchendisplay

import android.app.Activity
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.network.DataSyncReceiver

class Dialog_Archived : Activity() {
    private val receiver = DataSyncReceiver()
    private var prefs: SharedPreferences? = null
    private var layout: Int = 0
    private var order: MobileKitchenOrder? = null


    /**
     * Grouped has a private setter, so only this object can change it.
     */
    object Layout {
        val Default = 0
        var Grouped = 1
            private set


    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // The theme is set before super.onCreate so that the views created afterwards use it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val theme = prefs!!.getString("pref_key_theme", "1")
        if (theme == "1")
            setTheme(R.style.AppTheme_Dark)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.order_dialog)


    }


    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction(DataSyncReceiver.messageReceived)
        registerReceiver(receiver, filter)

    }


    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with registering in onResume, so the receiver is never
        // registered twice.
        unregisterReceiver(receiver)

    }


}
