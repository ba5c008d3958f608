/*
 * Shows the lines of a kitchen order as a list of checkboxes and keeps each line's checked state
 * in controlList, indexed like mDataset. checkBoxList holds the checkbox currently bound to each
 * row, so a check cascade can update rows already on screen as well as the stored state. Tapping a
 * row may also set its children, sibling complements or parent, depending on two preferences. A
 * long press opens a dialog for changing the item's availability. prefs and cxt are only assigned
 * in onCreateViewHolder, so binding and the prompt rely on a view holder having been created
 * first.
 */
package pt.xd.kitchendisplay.dialogs.adapters

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.recyclerview.widget.RecyclerView

import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.utils.Utils
import pt.xd.xdmapi.entities.MobileItem
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.utils.toString

class OrderContentAdapter(private val act: Activity, private val mDataset: ArrayList<MobileKitchenOrderContent>) : RecyclerView.Adapter<OrderContentAdapter.ViewHolder>() {

    /**
     * Filled with false once in init, one entry per dataset item, so index i is the state of
     * mDataset[i].
     */
    var controlList: ArrayList<Boolean> = arrayListOf()

    private val checkBoxList: ArrayList<CheckBox?> = arrayListOf()
    /**
     * Assigned in onCreateViewHolder; the listeners set in onBindViewHolder read it, and they only
     * run after a holder exists.
     */
    private lateinit var prefs: SharedPreferences
    private var cxt: Context? = null

    init{

        for(l in mDataset){
            controlList.add(false)
            checkBoxList.add(null)
        }

    }

    class ViewHolder(v: LinearLayout) : RecyclerView.ViewHolder(v) {
        var checkBox: CheckBox = v.findViewById(R.id.checkBox)
        /**
         * Captures the layout's default colours so binding can restore them on a recycled view
         * that was painted red.
         */
        val textColors: ColorStateList = checkBox.textColors
    }


    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.orders_listitems_content, parent, false) as LinearLayout

        val vh = ViewHolder(v)

        // Kept for the red text colour and for the availability prompt, which does nothing while
        // this is null.
        cxt = parent.context
        prefs = PreferenceManager.getDefaultSharedPreferences(parent.context)

        return vh
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = mDataset[position]

        // Keeps the bound checkbox per row so cascades can update visible rows; rows never bound,
        // or whose box is now bound to another row, stay null, and setCheckbox then only updates
        // controlList.
        checkBoxList.replaceAll { if (it === holder.checkBox) null else it }
        checkBoxList[position] = holder.checkBox

        // Child rows (parentId != 0) get four spaces of indent; with short name "Soup" and
        // description "Large" the text ends "x Soup\n-- Large", and without a short name only the
        // description follows "x ".
        holder.checkBox.text = "${if(item.parentId != 0) "    " else ""}${item.quantity.toString(3, false)} x ${if(item.itemShortName.isNullOrEmpty()) "" else "${item.itemShortName}\n-- "}${item.itemDescription}"

        // Restores the stored state, because a recycled checkbox still shows the state of the row
        // it last displayed.
        holder.checkBox.isChecked = controlList[position]

        // The handler returns early unless the user pressed the box, so isChecked set by code here
        // or in setCheckbox starts no further cascade.
        holder.checkBox.setOnCheckedChangeListener { cB, isChecked ->

            if(!cB.isPressed) return@setOnCheckedChangeListener

            // adapterPosition is -1 once the holder no longer maps to a row; the stored state is
            // then left unchanged.
            if(holder.adapterPosition != -1)
                controlList[holder.adapterPosition] = isChecked

            val lst: MutableList<MobileKitchenOrderContent> = mutableListOf()

            // For a non-complement item, gives every direct child in the same parent order the new
            // state and collects those children in lst.
            if (prefs.getBoolean("pref_key_checkallchildren", false) && !MobileItem.isComplement(item.itemType)) {
                selectProducts(isChecked, listOf(item), true, lst)
            }

            if (!prefs.getBoolean("pref_key_handlecomplementsasindependentitems", false)) {

                // A complement that has a parent sets every complement sharing its parentId and
                // the parent row itself. For example, toggling complement 12 with parentId 10 also
                // sets row 10 and each other complement whose parentId is 10.
                if (MobileItem.isComplement(item.itemType) && item.parentId != 0) {

                    for ((j, l) in checkBoxList.withIndex()) {

                        if (mDataset[j].parentOrder == item.parentOrder && (mDataset[j].parentId == item.parentId && MobileItem.isComplement(mDataset[j].itemType) || mDataset[j].id == item.parentId)) {

                            setCheckbox(j, isChecked)
                        }
                    }

                } else {

                    // Sets the complements of the children collected above, or the item's own
                    // complements when nothing was collected.
                    if(lst.isEmpty()) lst.add(item)
                    selectProducts(isChecked, lst, false, null)

                }

            }

        }

        holder.checkBox.setOnLongClickListener {

            // Returning true consumes the long press, so the item availability prompt opens
            // without toggling the checkbox.
            if(mDataset[holder.adapterPosition].itemKeyId != null) {

                val itm = mDataset[holder.adapterPosition].itemKeyId

                itemAvailabilityPrompt(itm!!)

            }

            true

        }

        // Negative quantities are shown in red; any other value restores the default colours.
        if (item.quantity < 0.0) {

            holder.checkBox.setTextColor(cxt!!.resources.getColor(android.R.color.holo_red_light))
        } else {

            holder.checkBox.setTextColor(holder.textColors)
        }

    }

    /**
     * For each row, the first main product in the same parent order whose id equals the row's
     * parentId decides the row. With doNotCheckModifiers, any child is set and recorded in
     * modified; otherwise only complements are set.
     */
    private fun selectProducts(select: Boolean, mainProducts: List<MobileKitchenOrderContent>, doNotCheckModifiers: Boolean, modified: MutableList<MobileKitchenOrderContent>?) {

        // check or uncheck the corresponding product's checkboxes

        for (j in checkBoxList.indices) {

            for (k in mainProducts.indices) {

                if (mDataset[j].parentOrder == mainProducts[k].parentOrder && mDataset[j].parentId == mainProducts[k].id && (doNotCheckModifiers || MobileItem.isComplement(mDataset[j].itemType))) {
                    setCheckbox(j, select)
                    if(doNotCheckModifiers)
                        // Callers must pass a non-null list whenever doNotCheckModifiers is true.
                        modified!!.add(mDataset[j])
                    break
                }

            }

        }
    }

    /**
     * Updates the stored state, and the checkbox too when one is bound to that row.
     */
    private fun setCheckbox(idx: Int, value: Boolean) {

        controlList[idx] = value
        checkBoxList[idx]?.isChecked = value

    }

    private fun itemAvailabilityPrompt(itemId:String){

        // cxt is null until a view holder has been created.
        if(cxt == null) return

        val vw = LayoutInflater.from(act).inflate(R.layout.item_availability_prompt, null)

        var dialogBuilder: AlertDialog.Builder? = null

        // "1", which is also the default when the preference is missing, selects the dark popup
        // style.
        if(prefs.getString("pref_key_theme", "1") == "1") {
            dialogBuilder = AlertDialog.Builder(act, R.style.AppTheme_Dark_PopupOverlay).setView(vw)
        }else{
            dialogBuilder = AlertDialog.Builder(act, R.style.AppTheme_PopupOverlay).setView(vw)
        }

        val spinner = vw.findViewById<Spinner>(R.id.availabilitySpinner)

        // The spinner index from 0 to 4 is what is passed on; the labels read available and then
        // unavailable for 3, 6, 12 and 24 hours.
        val spinnerArrayAdapter = ArrayAdapter<String>(
                cxt!!, android.R.layout.simple_spinner_item, object : ArrayList<String>() {
            init{
                add(cxt!!.getString(R.string.available))
                add(cxt!!.getString(R.string.unavailablefor) + " 3 " + cxt!!.getString(R.string.hours))
                add(cxt!!.getString(R.string.unavailablefor) + " 6 " + cxt!!.getString(R.string.hours))
                add(cxt!!.getString(R.string.unavailablefor) + " 12 " + cxt!!.getString(R.string.hours))
                add(cxt!!.getString(R.string.unavailablefor) + " 24 " + cxt!!.getString(R.string.hours))
            }
        })
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        spinner.adapter = spinnerArrayAdapter

        spinner.setSelection(0)

        dialogBuilder
                .setCancelable(true)
                .setPositiveButton(R.string.change) { di, i ->

                    Utils.changeItemAvailability(cxt!!, itemId, spinner.selectedItemPosition)

                }
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show()

    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = mDataset.size

}
