/*
 * Shows kitchen orders in a RecyclerView grid and, on large landscape screens with the preference
 * on, a second vertical list driven by ListGroupedOrderAdapter. It keeps two parallel lists:
 * receivedOrders holds orders as they arrived, and visibleOrders holds clones whose content
 * groupSimilar may merge. Both lists share positions, so each add and remove changes both at the
 * same index. onCreateView must run before onViewCreated, because it builds visibleOrders and
 * picks the layout and column count. Each change ends by calling the matching superclass method.
 */
package pt.xd.kitchendisplay.dashboardviews

import android.content.res.Configuration
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.dashboardviews.adapters.ListGroupedOrderAdapter
import pt.xd.kitchendisplay.dialogs.adapters.OrderAdapter
import pt.xd.kitchendisplay.entities.cloneManually
import pt.xd.kitchendisplay.entities.groupSimilar
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

class DefaultViewFragment : ViewFragment() {

    /**
     * Only created when showExtraInfo is true, so every use goes through a null-safe let.
     */
    private var defaultAdapter: ListGroupedOrderAdapter? = null
    private var showExtraInfo = false
    private var shouldGroup = false

    /**
     * Kept index-aligned with receivedOrders: entry i is a clone of received order i, possibly
     * grouped.
     */
    private var visibleOrders: ArrayList<MobileKitchenOrder>? = null

    private var recyclerView2: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

        //ShowExtraInfo is used only in landscape mode on large screens
        if ((this.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            // On any other screen size or orientation showExtraInfo stays false, whatever the
            // preference says.
            showExtraInfo = mSharedPreferences.getBoolean("pref_key_showextrainfo", true)

        // The dimension resource is truncated to an Int, so it can differ per screen
        // configuration.
        numberOfColumns = resources.getDimension(R.dimen.numberofcolumns).toInt()

        visibleOrders = ArrayList()
        shouldGroup = mSharedPreferences.getBoolean("pref_key_shouldgroup", false)
        // Orders are cloned so that grouping changes only the visible copy and never the received
        // order.
        receivedOrders?.forEach { order ->
            visibleOrders?.add(order.clone())

            if (shouldGroup)
                // The last element is the clone just added, so grouping applies only to that
                // order.
                visibleOrders?.let { list ->
                   list[list.size - 1]?.content?.let { content -> groupSimilar(content) }
                }
        }

        return if (showExtraInfo) {
            // The extra info pane takes the space of one column, so a grid of 4 columns becomes 3.
            numberOfColumns--
            inflater.inflate(R.layout.extrainfo_fragment, container, false)
        } else
            inflater.inflate(R.layout.defaultview_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The non-null assertions rely on onCreateView having created visibleOrders and on
        // receivedOrders already being set.
        adapter = OrderAdapter(receivedOrders!!, visibleOrders!!, requireActivity(), this, 0)
        recyclerView = view.findViewById(R.id.recyclerView)
        val recyclerViewLayoutManager = layoutManager
        recyclerView?.layoutManager = recyclerViewLayoutManager
        recyclerView?.adapter = adapter

        if (showExtraInfo) {
            defaultAdapter = ListGroupedOrderAdapter(receivedOrders!!)
            recyclerView2 = view.findViewById(R.id.recyclerView2)
            val recyclerViewLayoutManager2 = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            recyclerView2?.layoutManager = recyclerViewLayoutManager2
            recyclerView2?.adapter = defaultAdapter

            // The side list adapter is also exposed to the superclass through adapter2.
            adapter2 = defaultAdapter
        }
    }

    /**
     * All three lists are emptied before the superclass reset, and the side list is rebuilt only
     * while it is shown.
     */
    override fun reset() {
        archivedOrders?.clear()
        receivedOrders?.clear()
        visibleOrders?.clear()
        defaultAdapter?.let {
            if(showExtraInfo) {
                it.rebuildList()
                it.notifyDataSetChanged()
            }
        }
        super.reset()
    }

    /**
     * Removes a whole order by position, archiving it first and then dropping the same index from
     * both lists so they stay aligned.
     */
    override fun remove(position: Int) {
        batchMessagesToServerStartIfSetup()
        receivedOrders?.let { list ->
            setPrintingConfiguration(list[position])
            archive(list[position])
            list.removeAt(position)
        }

        visibleOrders?.removeAt( position)
        defaultAdapter?.let {
            it.rebuildList()
            it.notifyDataSetChanged()
        }
        super.remove(position)

        batchMessagesToServerCommitIfSetup()
    }

    /**
     * Passing a quantity of 0.0 removes the matched item whole, whatever its quantity.
     */
    fun remove(parentId: Int, childGuid: String) {
        remove(parentId, childGuid, 0.0, false)
    }

    private fun batchMessagesToServerStartIfSetup(){
        val handleComplementsAsIndependentItems =
            prefs.getBoolean("pref_key_handlecomplementsasindependentitems",
                true)
        val printItemsOnOneTicket =
            prefs.getBoolean( "pref_key_printItemsOnOneTicket", false)

        // Batching happens when complements are not independent items or when everything prints on
        // one ticket; with the defaults (true, false) nothing is batched.
        if(!handleComplementsAsIndependentItems || printItemsOnOneTicket)
            batchMessagesToServerStart()
    }

    private fun batchMessagesToServerCommitIfSetup(){
        val handleComplementsAsIndependentItems =
            prefs.getBoolean("pref_key_handlecomplementsasindependentitems",
                true)
        val printItemsOnOneTicket =
            prefs.getBoolean("pref_key_printItemsOnOneTicket", false)

        if(!handleComplementsAsIndependentItems || printItemsOnOneTicket)
            batchMessagesToServerCommit()
    }

    override fun remove(order: MobileKitchenOrder) {
        batchMessagesToServerStartIfSetup()

        // The finally block commits the batch even if removing a child throws, for example on a
        // null guid.
        try {
            order.content!!.forEach { c ->
                remove(
                    c.parentOrder,
                    c.guid!!,
                    0.0,
                    false
                )
            }
        } finally {
            batchMessagesToServerCommitIfSetup()
        }
    }

    override fun remove(parentId: Int, childGuid: String, quantity: Double, fromServer: Boolean) {
        // A result of -1 means no order holds the child; then only the side list refresh and the
        // superclass call run.
        val position = getPosition(parentId, childGuid)
        if(position != -1){
            val visibleOrder = visibleOrders!![position]
            receivedOrders!![position].let { receivedOrder ->
                setPrintingConfiguration(receivedOrder)

                for(i in receivedOrder.content!!.size - 1 downTo 0){ //Iterate backwards so removals keep the remaining indices valid
                    val item = receivedOrder.content!![i]
                    if (item.guid == childGuid) {
                        archive(receivedOrder, item, fromServer)
                        // The guid is kept so the matching visible items can still be found after
                        // the received item is removed.
                        val content = item.guid!!
                        // A quantity equal to the item's own, or 0.0, removes it whole; any other
                        // value is added, and the item goes once the sum reaches 0 (for example 3
                        // plus -1 leaves 2).
                        if (item.quantity == quantity || quantity == 0.0) {
                            receivedOrder.content!!.removeAt(i)
                        } else {
                            item.quantity += quantity

                            if(item.quantity == 0.0)
                                receivedOrder.content!!.removeAt(i)
                        }

                        for(j in visibleOrder.content!!.size - 1 downTo 0){
                            val visibleItem = visibleOrder.content!![j]
                            // After grouping, a visible guid can be several guids joined by ';',
                            // so a match means the removed child is part of that entry.
                            if(visibleItem.guid!!.split(";").contains(content)) {
                                // When grouping, the visible content is rebuilt from clones of the
                                // updated received content and grouped again, instead of adjusting
                                // the merged quantities.
                                if(shouldGroup){
                                    visibleOrder.content!!.clear()
                                    visibleOrder.content!!.addAll(
                                        receivedOrder.content!!.cloneManually())
                                    groupSimilar(visibleOrder.content!!)
                                }else{
                                    // Ungrouped visible items follow the same quantity rule as the
                                    // received item above.
                                    if (visibleOrder.content!![j].quantity == quantity || quantity == 0.0) {
                                        visibleOrder.content!!.removeAt(j)
                                    } else {
                                        visibleOrder.content!![j].quantity += quantity
                                        if(visibleOrder.content!![j].quantity == 0.0)
                                            visibleOrder.content!!.removeAt(j)
                                    }
                                }
                                // The order's cell is refreshed once for each matching visible
                                // item.
                                adapter!!.notifyItemChanged(position)
                            }
                        }
                    }
                }

                // When nothing visible is left, the order is dropped from both lists and its cell
                // is removed at the same position.
                if (visibleOrder.content!!.size == 0) {
                    visibleOrders?.remove( visibleOrder)
                    receivedOrders?.remove( receivedOrder)
                    adapter?.notifyItemRemoved(position)
                }
            }

        }
        defaultAdapter?.let {
            if(showExtraInfo) {
                it.rebuildList()
                it.notifyDataSetChanged()
            }
        }
        super.remove(parentId, childGuid, quantity, fromServer)
    }

    /**
     * The printing mode is written onto the order before it is archived, so the archive carries
     * the current ticket preference.
     */
    private fun setPrintingConfiguration(receivedOrder: MobileKitchenOrder) {
        receivedOrder.printingConfig = when (prefs.getBoolean( "pref_key_printItemsOnOneTicket",
            false)) {
            true -> MobileKitchenOrder.MobileKitchenPrintingConfiguration.AllProductsInOneSlip.value
            false -> MobileKitchenOrder.MobileKitchenPrintingConfiguration.Individual.value
        }
    }

    override fun add(kitchenOrder: MobileKitchenOrder) {
        // Orders without priority go to the end. Priority orders are inserted at index 0 in both
        // lists, and the grid scrolls to the top.
        if(!hasPriority(kitchenOrder)){
            receivedOrders?.add(kitchenOrder)
            kitchenOrder.clone().let { order ->
                if(shouldGroup)
                    order.content?.let { content -> groupSimilar(content) }

                visibleOrders?.add( order)
                // itemCount is read after the add, so itemCount - 1 is the index of the new last
                // entry.
                adapter?.notifyItemInserted( adapter!!.itemCount - 1)
            }
        } else {
            receivedOrders?.add(0, kitchenOrder)
            kitchenOrder.clone().let { order ->
                if(shouldGroup)
                    order.content?.let { content -> groupSimilar(content) }
                visibleOrders?.add(0, order)
                adapter?.notifyItemInserted(0)
                recyclerView?.layoutManager?.scrollToPosition(0)
            }
        }
        defaultAdapter?.let {
            if(showExtraInfo) {
                it.rebuildList()
                it.notifyDataSetChanged()
            }
        }

        // The superclass is told about the new order only after both lists and both adapters are
        // updated.
        super.add(kitchenOrder)
    }
}
