/*
 * Merges the content lines of all raw orders into one list, summing the quantities of lines that
 * name the same item. Each row shows "quantity x name". The init block builds the merged list
 * once. After rawOrders changes, rebuildList must be run again and the RecyclerView notified.
 */
package pt.xd.kitchendisplay

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.utils.toString

class Adapter_List_Order_Grouped(private val rawOrders: ArrayList<MobileKitchenOrder>) : RecyclerView.Adapter<Adapter_List_Order_Grouped.ViewHolder>() {

    /**
     * Nullable only in type: init fills it before any bind or count call, which is why those calls
     * use !!.
     */
    private var visibleOrders: ArrayList<MobileKitchenOrderContent>? = null

    init {
        rebuildList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.listitems_orders_grouped, parent, false) as LinearLayout

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The short name is shown when present; otherwise the item description is used.
        holder.textView.text = visibleOrders!![position].quantity.toString(3, false) + " x " + if (!visibleOrders!![position].itemShortName.isNullOrEmpty()) visibleOrders!![position].itemShortName else visibleOrders!![position].itemDescription
    }

    override fun getItemCount(): Int {
        return visibleOrders!!.size
    }

    fun rebuildList() {
        // A fresh list on each call keeps repeated rebuilds from adding quantities twice.
        visibleOrders = ArrayList()

        for (order in rawOrders) {
            // An order whose content is null throws here.
            for (order_content in order.content!!) {
                //Search for same item in visible orders
                var match: MobileKitchenOrderContent? = null
                // Two lines match when they share the same non-empty short name, or when both
                // short names are null or empty and their itemKeyId values are equal; the search
                // is linear over the merged list so far. For example, "Soup" ×1 and "Soup" ×2
                // become one row, "3 x Soup".
                for (visibleOrdersContent in visibleOrders!!) {
                    if (!visibleOrdersContent.itemShortName.isNullOrEmpty() && visibleOrdersContent.itemShortName == order_content.itemShortName)
                        match = visibleOrdersContent
                    else if  (visibleOrdersContent.itemShortName.isNullOrEmpty() && order_content.itemShortName.isNullOrEmpty() && visibleOrdersContent.itemKeyId == order_content.itemKeyId)
                        match = visibleOrdersContent

                    if (match != null)
                        break
                }

                if (match == null)
                    // The first line for an item is stored as order_content.clone(); each later
                    // match adds its quantity to that stored entry.
                    visibleOrders!!.add(order_content.clone())
                else
                    match.quantity += order_content.quantity
            }
        }
    }

    class ViewHolder(v: LinearLayout) : RecyclerView.ViewHolder(v) {

        var textView: TextView

        init {
            textView = v.findViewById<View>(R.id.text) as TextView
        }
    }
}
