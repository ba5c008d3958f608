/*
 * Shows one kitchen order passed in by intent extras and lets the user close it, return it whole,
 * or return it with only the flagged content rows. Header texts come from OrderAdapter.Header and
 * the rows come from an OrderContentAdapter in a RecyclerView. button1 finishes without setting a
 * result, while button2 and button3 put the order back under PARAMETER_ORDER with RESULT_OK. While
 * the activity is resumed, a DataSyncReceiver is registered for "MessageReceived" broadcasts and
 * is unregistered on pause.
 */
package pt.xd.kitchendisplay

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pt.xd.kitchendisplay.dialogs.adapters.OrderAdapter
import pt.xd.kitchendisplay.dialogs.adapters.OrderContentAdapter
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.network.DataSyncReceiver

class Dialog_Order : Activity() {

    companion object {
        val PARAMETER_ORDER = "ORDER"
        val PARAMETER_LAYOUTID = "LAYOUTID"

        val REQUEST_CODE = 200
    }

    /**
     * Values compared with the PARAMETER_LAYOUTID extra: Default shows the employee line, and any
     * other value hides it.
     */
    object Layout {
        val Default = 0
        val Grouped = 1
    }

    private var order: MobileKitchenOrder? = null
    private var layout = 0
    private var prefs: SharedPreferences? = null

    private val receiver = DataSyncReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // uses it. A missing preference counts as "1", so the dark theme is the default.
        PreferenceManager.getDefaultSharedPreferences(this).apply {
            prefs = this
            if (getString("pref_key_theme", "1") == "1")
                setTheme(R.style.AppTheme_Dark)
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.order_dialog)

        // The cast throws if the extra is absent, so callers must always supply the order.
        order = intent.getSerializableExtra(PARAMETER_ORDER) as MobileKitchenOrder
        // A missing extra gives 0, which is Layout.Default.
        layout = intent.getIntExtra(PARAMETER_LAYOUTID, 0)

        findViewById<TextView>(R.id.tableText)!!.text = OrderAdapter.Header.getTitle(this, layout, order!!)
        findViewById<TextView>(R.id.orderText)!!.text = OrderAdapter.Header.getSubtitle(this, layout, order!!, null, true)
        if (layout == Layout.Default)
            findViewById<TextView>(R.id.employeeText)!!.text = OrderAdapter.Header.getSubSubtitle(this, layout, order!!)
        else
            findViewById<TextView>(R.id.employeeText)!!.visibility = View.GONE

        // The order's content must be non-null, otherwise this throws before the list is shown.
        val adapterContent = OrderContentAdapter(this, order!!.content!!)

        findViewById<RecyclerView>(R.id.recyclerView)!!.layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView)!!.adapter = adapterContent

        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // No result is set here, so the caller receives RESULT_CANCELED.
        findViewById<View>(R.id.button1).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.button2).setOnClickListener {
            val resultIntent = Intent()
            resultIntent.putExtra(PARAMETER_ORDER, order)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        //Este é igual ao Button2, mas só coloca na order a nova lista obtida a partir do adapterContent.ControlList.
        findViewById<View>(R.id.button3).setOnClickListener {
            // With content [A, B, C] and controlList [true, false, true], the result is [A, C].
            // The list is indexed into content, so it must not be longer than content.
            val newOrderContent = ArrayList<MobileKitchenOrderContent>()
            // The kept items stay in their original order. ControlList is read as a flag per
            // content row. If no row is flagged, the order is returned with an empty content list.
            for (i in adapterContent.controlList.indices)
                if (adapterContent.controlList[i])
                    newOrderContent.add(order!!.content!![i])

            // The held order object itself is changed before it is sent back.
            order!!.content = newOrderContent

            val resultIntent = Intent()
            resultIntent.putExtra(PARAMETER_ORDER, order)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

    }

    override fun onResume() {
        super.onResume()

        val filter = IntentFilter()
        filter.addAction("MessageReceived")
        // Registration happens on every resume and is undone in onPause. Unregistering a receiver
        // that is not registered throws, so the two must stay paired.
        registerReceiver(receiver, filter)

    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver)
    }

}
