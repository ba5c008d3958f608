/*
 * Activity that shows one MobileKitchenOrder, received as a serialized intent extra along with a
 * layout id, and can return it to the caller. The header texts come from OrderAdapter.Header for
 * that layout. The lines are listed by OrderContentAdapter, whose controlList records which of
 * them are checked. button1 closes without a result; button2 returns the whole order and button3
 * returns it trimmed to the checked lines, both with RESULT_OK. A sync receiver is registered only
 * between onResume and onPause.
 */
package pt.xd.kitchendisplay.dialogs

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.databinding.OrderDialogBinding
import pt.xd.kitchendisplay.dialogs.adapters.OrderAdapter
import pt.xd.kitchendisplay.dialogs.adapters.OrderContentAdapter
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.network.DataSyncReceiver

class OrderDialog : Activity() {

    companion object {
        const val REQUEST_CODE:Int = 200 // The request code
        const val PARAMETER_ORDER = "ORDER"
        const val PARAMETER_LAYOUTID = "LAYOUTID"
    }

    /**
     * Values for PARAMETER_LAYOUTID; a missing extra falls back to Default (0).
     */
    object Layout{
        const val Default = 0
        const val Grouped = 1
    }

    private lateinit var binding: OrderDialogBinding
    private lateinit var prefs: SharedPreferences
    private lateinit var order: MobileKitchenOrder
    private var layout: Int = 0
    private val receiver: DataSyncReceiver = DataSyncReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        if(prefs.getString("pref_key_theme", "1") == "1"){
            setTheme(R.style.AppTheme_Dark)
        }

        super.onCreate(savedInstanceState)

        binding = OrderDialogBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The cast throws if the ORDER extra is missing or of another type, so callers must always
        // supply it.
        order = intent.getSerializableExtra(PARAMETER_ORDER) as MobileKitchenOrder
        layout = intent.getIntExtra(PARAMETER_LAYOUTID, Layout.Default)

        binding.tableText.text = OrderAdapter.Header.getTitle(this, layout, order)
        binding.orderText.text = OrderAdapter.Header.getSubtitle(this, layout, order, null, true)

        // Only the Default layout shows the employee line; any other layout id hides it.
        if(layout == Layout.Default) binding.employeeText.text = OrderAdapter.Header.getSubSubtitle(this, layout, order)
        else binding.employeeText.visibility = View.GONE
        //definir itens
        val adapter = OrderContentAdapter(this, order.content!!)
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        // Finishing without setResult gives the caller RESULT_CANCELED and no data.
        findViewById<View>(R.id.button1).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.button2).setOnClickListener {
            val returnIntent = Intent()
            returnIntent.putExtra(PARAMETER_ORDER, order)
            setResult(RESULT_OK, returnIntent)
            finish()
        }

        // Returns the order with only the checked contents, in their original order.
        // controlList positions map to order.content positions, so both must have the same
        // length.
        findViewById<View>(R.id.button3).setOnClickListener {

            val content = ArrayList<MobileKitchenOrderContent>()
            for (i in adapter.controlList.indices){
                if(adapter.controlList[i]) content.add(order.content!![i])
            }

            // The order is changed in place before being serialized into the result.
            order.content = content
            val returnIntent = Intent()
            returnIntent.putExtra(PARAMETER_ORDER, order)
            setResult(RESULT_OK, returnIntent)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        // -- rodar receiver de sync
        //declarar
        val intentFilter = IntentFilter()
        intentFilter.addAction("MessageReceived")
        registerReceiver(receiver, intentFilter)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver)
    }
}
