/*
 * Shows kitchen orders as a grid, keeping two lists in step: receivedOrders holds the orders as
 * received and visibleOrders holds a clone of each at the same index, with similar lines merged by
 * groupSimilar when grouping is on. Add, Remove and Reset change both lists at matching positions
 * and notify the main adapter. When the side list is shown, they rebuild it from receivedOrders
 * and then call the base class. onCreateView must run before onViewCreated, since it fills
 * visibleOrders and picks the layout and column count.
 */
package pt.xd.kitchendisplay

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pt.xd.kitchendisplay.entities.cloneManually
import pt.xd.kitchendisplay.entities.groupSimilar
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

class Fragment_DefaultView : ViewFragment() {

    private var recyclerView2: RecyclerView? = null
    private var adapter2: Adapter_List_Order_Grouped? = null
    /**
     * Clones of receivedOrders at matching indices; both lists are indexed with the same number in
     * Remove, so every insert or removal must touch both at the same position.
     */
    private var visibleOrders: ArrayList<MobileKitchenOrder>? = null
    /**
     * Read once in onCreateView; when true, every visible clone's content goes through
     * groupSimilar, and Remove rebuilds and regroups instead of editing a line directly.
     */
    private var shouldGroup: Boolean = false
    /**
     * Stays false unless the screen is at least large and in landscape; only then is the
     * preference read, defaulting to true.
     */
    private var showExtraInfo: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        //A informação extra só é mostrada em ecrãs grandes na horizontal
        if ((resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE &&
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            this.showExtraInfo = prefs.getBoolean("pref_key_showextrainfo", true)
        }

        // The column count comes from a dimension resource, so it can differ between
        // configurations.
        this.setNumberOfColumns(resources.getDimension(R.dimen.numberofcolumns).toInt())

        this.visibleOrders = ArrayList<MobileKitchenOrder>()
        this.shouldGroup = prefs.getBoolean("pref_key_shouldgroup", false)

        // receivedOrders must already be set here; each order is cloned so grouping changes only
        // the visible copy.
        this.receivedOrders!!.forEach {
            this.visibleOrders!!.add(it.clone_2())
            // Groups the clone just appended, which is the last element of visibleOrders.
            if (this.shouldGroup) groupSimilar(this.visibleOrders!![this.visibleOrders!!.size - 1].content!!)
        }

        return if (this.showExtraInfo) {
            // The extra-info layout uses one column fewer than the resource gives.
            this.setNumberOfColumns(this.getNumberOfColumns() - 1)

            inflater.inflate(R.layout.fragment_extrainfo, container, false)
        } else {
            inflater.inflate(R.layout.fragment_defaultview, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set the adapter
        val adapter = Adapter_Order(this.receivedOrders!!, this.visibleOrders!!, this.activity!!, this, Adapter_Order.Layout.default)
        this.setAdapter(adapter)

        val recyclerView = view.findViewById<View>(R.id.photogallery_recyclerview) as RecyclerView
        this.setRecyclerView(recyclerView)
        recyclerView.layoutManager = this.getLayoutManager()
        recyclerView.adapter = getAdapter()

        if (this.showExtraInfo) {
            // The side list is built from receivedOrders, the ungrouped originals, and every
            // change below calls rebuildList on it to keep it current.
            this.adapter2 = Adapter_List_Order_Grouped(this.receivedOrders!!)
            this.recyclerView2 = view.findViewById<View>(R.id.recyclerView2) as RecyclerView?
            this.recyclerView2!!.layoutManager = LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false)
            this.recyclerView2!!.adapter = adapter2
            this.setAdapter2(adapter2!!)
        }
    }

    override fun Reset() {

        // All three lists are emptied before the base Reset runs, so the base class sees them
        // already cleared.
        this.archivedOrders!!.clear()
        this.receivedOrders!!.clear()
        this.visibleOrders!!.clear()

        if (this.showExtraInfo){
            this.adapter2!!.rebuildList()
            this.adapter2!!.notifyDataSetChanged()
        }

        super.Reset()
    }

    override fun Remove(position: Int) {

        // The order is archived before removal; both lists then drop the same index, which keeps
        // them aligned.
        val o: MobileKitchenOrder = this.receivedOrders!![position]
        Archive(o)

        this.receivedOrders!!.removeAt(position)
        this.visibleOrders!!.removeAt(position)

        if (this.showExtraInfo) {
            this.adapter2!!.rebuildList()
            this.adapter2!!.notifyDataSetChanged()
        }

        super.Remove(position)
    }

    fun Remove(parentId: Int, childGuid: String){
        this.Remove(parentId, childGuid, 0.0, false)
    }

    override fun Remove(parentId: Int, childGuid: String, quantity: Double, fromServer:Boolean){

        // GetPosition gives -1 when nothing matches; then no order changes, but the side list is
        // still rebuilt and the base Remove still runs.
        val childPosition = GetPosition(parentId, childGuid)

        if (childPosition != -1) {

            val o: MobileKitchenOrder = this.visibleOrders!![childPosition]

            val original_o: MobileKitchenOrder = this.receivedOrders!![childPosition]

            // Walks backward so removeAt(i) does not shift lines still to be visited.
            for (i in original_o.content!!.count() - 1 downTo 0) {

                val ct: MobileKitchenOrderContent = original_o.content!![i]

                if (ct.guid == childGuid) {

                    //Arquivar antes de remover para não ser alterado o objecto
                    Archive(original_o, ct, fromServer)

                    // The guid is kept before the line may be removed, to find the visible lines
                    // built from it.
                    val originalGuid = ct.guid!!

                    // A quantity equal to the item's whole quantity, or 0.0, drops the line;
                    // otherwise it is added, so a negative value reduces it (3.0 with -1.0 leaves
                    // 2.0) and a sum of exactly 0.0 drops it.
                    if (ct.quantity == quantity || quantity == 0.0)
                    {
                        original_o.content!!.removeAt(i)
                    }else {
                        ct.quantity += quantity
                        if (ct.quantity == 0.0) original_o.content!!.removeAt(i)
                    }

                    // A visible line matches when its guid, split on ';', contains the original
                    // guid, so a merged line is found through any guid it holds.
                    for (p in o.content!!.count() - 1 downTo 0) {

                        if (o.content!![p].guid!!.split(";").contains(originalGuid))
                        {
                            // Quando já é para agrupar o produto vai ser apagado e reagrupado sempre de novo
                            if (this.shouldGroup)
                            {
                                //Tem de ser ArrayList original
                                o.content!!.clear()
                                // With grouping on, the visible content is replaced with a fresh
                                // clone of the updated original and regrouped, so the merged
                                // quantities are computed again.
                                o.content!!.addAll(original_o.content!!.cloneManually())

                                groupSimilar(o.content!!)
                            }
                            else {

                                // Without grouping, the same quantity rule as the original applies
                                // to the visible line: 3.0 with -1.0 leaves 2.0, and 3.0 with 3.0
                                // drops it.
                                if (o.content!![p].quantity == quantity || quantity == 0.0) {
                                    o.content!!.removeAt(p)
                                }else{
                                    o.content!![p].quantity += quantity

                                    if (o.content!![p].quantity == 0.0) {
                                        o.content!!.removeAt(p)
                                    }
                                }
                            }
                            // The row is refreshed once for each matching visible line.
                            adapter!!.notifyItemChanged(childPosition)
                        }
                    }
                }
            }

            // Only the visible content is checked; once it is empty, both orders are removed by
            // object and the row at childPosition is reported as gone.
            if (o.content!!.count() == 0) {

                this.visibleOrders!!.remove(o)

                this.receivedOrders!!.remove(original_o)

                adapter!!.notifyItemRemoved(childPosition)
            }
        }

        if (this.showExtraInfo) {
            this.adapter2!!.rebuildList()
            this.adapter2!!.notifyDataSetChanged()
        }

        super.Remove(parentId, childGuid, quantity, fromServer)
    }


    override fun Add(kitchenOrder: MobileKitchenOrder) {

        // Priority orders are inserted at index 0 of both lists and scrolled into view; others are
        // appended, so both lists keep the same order.
        if (!hasPriority(kitchenOrder)) {

            this.receivedOrders!!.add(kitchenOrder)

            val o: MobileKitchenOrder = kitchenOrder.clone_2()

            if (this.shouldGroup) {

                groupSimilar(o.content!!)
            }

            this.visibleOrders!!.add(o)
            // After the append, the position passed is one less than the adapter's item count.
            adapter!!.notifyItemInserted(adapter!!.getItemCount() - 1)

        } else {

            //Pedidos prioritários vão para o topo
            this.receivedOrders!!.add(0, kitchenOrder)

            val o: MobileKitchenOrder = kitchenOrder.clone_2()

            if (this.shouldGroup) {

                groupSimilar(o.content!!)
            }

            this.visibleOrders!!.add(0, o)
            adapter!!.notifyItemInserted(0)

            this.recyclerView!!.layoutManager!!.scrollToPosition(0)

        }

        if (this.showExtraInfo) {
            this.adapter2!!.rebuildList()
            this.adapter2!!.notifyDataSetChanged()
        }

        // The base Add runs only after both lists and the side list are updated.
        super.Add(kitchenOrder)
    }
}
