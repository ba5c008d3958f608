/*
 * Shows each order content line as a checkbox in a RecyclerView, with checked state kept in a list
 * indexed by adapter position. Each bind records which checkbox shows which position, so a press
 * on a parent can also tick its on-screen children when the preference is set. A long press on a
 * line with an item key opens a dialog, and the chosen spinner index goes to
 * Utils.ChangeItemAvailability. Context and preferences are captured in onCreateViewHolder, which
 * binding and the dialog rely on.
 */
package pt.xd.kitchendisplay

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.recyclerview.widget.RecyclerView

import pt.xd.kitchendisplay.utils.Utils
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.utils.toString

class Adapter_Order_Content(private val act : Activity, private val mDataset: ArrayList<MobileKitchenOrderContent>)
    : RecyclerView.Adapter<Adapter_Order_Content.ViewHolder>() {

    private var cxt : Context? = null
    private var prefs : SharedPreferences? = null

    /**
     * Filled with false in init, one entry per dataset item, so it and CheckBoxList share indexes
     * with mDataset.
     */
    var ControlList : ArrayList<Boolean> = ArrayList()
    private val CheckBoxList : ArrayList<CheckBox?> = ArrayList()

    init {
        for(order in mDataset){
            ControlList.add(false)
            CheckBoxList.add(null)
        }
    }


    /**
     * Keeps the checkbox's original text colors so a reused row can drop the red used for negative
     * quantities.
     */
    class ViewHolder(v: LinearLayout) : RecyclerView.ViewHolder(v) {
        var checkBox: CheckBox = v.findViewById<View>(R.id.checkBox) as CheckBox
        val textColors: ColorStateList = checkBox.textColors
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.listitems_orders_content, parent, false) as LinearLayout

        val vh = ViewHolder(v)

        // Overwritten on every holder creation; later code dereferences cxt and prefs with !!.
        cxt = parent.context
        prefs = PreferenceManager.getDefaultSharedPreferences(cxt)

        return vh
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val content = mDataset[position]
        // Keeps the box last bound at each position so the loop below can also update children
        // already on screen. A box rebound to this position is dropped from its old one.
        CheckBoxList.replaceAll { if (it === holder.checkBox) null else it }
        CheckBoxList[position] = holder.checkBox

        // Child items are indented; the short name, if any, precedes the description
        holder.checkBox.text = ((if(content.parentId!=0)"    " else "") + content.quantity.toString(3, false) + " x "
                + (if(!content.itemShortName.isNullOrEmpty())(content.itemShortName + "\n-- ") else "") +
                content.itemDescription)
        // Checked state comes from ControlList, not from whatever the recycled view last showed.
        holder.checkBox.isChecked  = ControlList[position]

        // Setting isChecked above and in the child loop fires this listener too, which is why it
        // acts only when the box is pressed.
        holder.checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if(buttonView!!.isPressed) {
                    // adapterPosition is -1 while the row has no position, for example during a
                    // layout change.
                    if(holder.adapterPosition != -1)
                        ControlList[holder.adapterPosition] = isChecked
                    // Optionally propagate the new state to the item's children
                    if(prefs!!.getBoolean("pref_key_checkallchildren", false)){
                        for(i in 0 until CheckBoxList.size){
                            // A child has the same parentOrder and a parentId equal to this line's
                            // id: pressing id 5 in order 10 updates rows with parentOrder 10 and
                            // parentId 5. Children off screen get only their flag, shown on their
                            // next bind.
                            if(mDataset[i].parentOrder == content.parentOrder && mDataset[i].parentId == content.id) {
                                ControlList[i] = isChecked
                                CheckBoxList[i]?.isChecked = isChecked
                            }
                        }
                    }
                }
            }
        })

        holder.checkBox.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                if(mDataset[holder.adapterPosition].itemKeyId != null)
                    itemAvailabilityPrompt(mDataset[holder.adapterPosition].itemKeyId!!)

                // Returning true consumes the long press.
                return true
            }

        })

        // Negative quantities are drawn in red; other rows restore the saved colors, since views
        // are reused.
        if(content.quantity < 0)
            holder.checkBox.setTextColor(cxt!!.resources.getColor(android.R.color.holo_red_light))
        else
            holder.checkBox.setTextColor(holder.textColors)

    }

    private fun itemAvailabilityPrompt(itemId: String) {
        if(cxt == null) return

        val promptView = LayoutInflater.from(act).inflate(R.layout.prompt_item_availability, null)
        val availabilitySpinner = promptView.findViewById<Spinner>(R.id.availabilitySpinner)

        // The stored theme "1" selects the dark popup style, and any other value selects the light
        // one.
        val alertDialogBuilder : AlertDialog.Builder = AlertDialog.Builder(act,
                if(prefs!!.getString("pref_key_theme", "1") == "1")
                    R.style.AppTheme_Dark_PopupOverlay else R.style.AppTheme_PopupOverlay)
                .setView(promptView)

        // Index 0 is available and 1 to 4 mean unavailable for 3, 6, 12 and 24 hours. The raw
        // selected index is what gets sent, so this order matters.
        val spinnerOptions = ArrayList<String>()
        spinnerOptions.add(cxt!!.getString(R.string.available))
        spinnerOptions.add(cxt!!.getString(R.string.unavailablefor) + " 3 " + cxt!!.getString(R.string.hours))
        spinnerOptions.add(cxt!!.getString(R.string.unavailablefor) + " 6 " + cxt!!.getString(R.string.hours))
        spinnerOptions.add(cxt!!.getString(R.string.unavailablefor) + " 12 " + cxt!!.getString(R.string.hours))
        spinnerOptions.add(cxt!!.getString(R.string.unavailablefor) + " 24 " + cxt!!.getString(R.string.hours))

        val spinnerAdapter = ArrayAdapter<String>(cxt!!, android.R.layout.simple_spinner_item, spinnerOptions)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        availabilitySpinner.adapter = spinnerAdapter
        availabilitySpinner.setSelection(0)

        alertDialogBuilder
                .setCancelable(true)
                .setPositiveButton(R.string.change,
                        DialogInterface.OnClickListener { dialog, i ->
                            Utils.ChangeItemAvailability(cxt!!, itemId, availabilitySpinner.selectedItemPosition)
                        })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show()
    }

    /**
     * The count follows mDataset, while ControlList and CheckBoxList keep the size set in init.
     */
    override fun getItemCount(): Int = mDataset.size

}
