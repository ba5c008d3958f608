/*
 * Groups kitchen order lines into display cards by itemKeyId, so each card gathers lines from
 * different orders, and item types 3 and 8 join whichever card holds their parent. receivedOrders
 * keeps the orders as received, while visibleOrders holds the cards shown through OrderAdapter.
 * onCreateView builds the cards before onViewCreated creates the adapter. add and both remove
 * overloads then update both lists, archive removed items and notify the adapter before calling
 * the ViewFragment version.
 */
package pt.xd.kitchendisplay.dashboardviews

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.dialogs.adapters.OrderAdapter
import pt.xd.xdmapi.entities.MobileKitchenOrder

class GroupedItemsViewFragment: ViewFragment() {

    /**
     * Each card is a new MobileKitchenOrder whose first content element sets the card's itemKeyId.
     * It is null until onCreateView runs.
     */
    private var visibleOrders: ArrayList<MobileKitchenOrder>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The dimension value is truncated to an Int column count.
        numberOfColumns = resources.getDimension(R.dimen.numberofcolumns).toInt()
        visibleOrders = ArrayList()
        // receivedOrders must already be set here, or the !! throws.
        for(order in receivedOrders!!) {
            for (content in order.content!!) {
                // Item types 3 and 8 are attached to the group holding their parent item; the rest are grouped by itemKeyId
                if (content.itemType == 3 ||
                    content.itemType == 8) {
                    // If no card holds the parent yet, firstOrNull returns null and the child is
                    // not added to any card.
                    var order = visibleOrders?.firstOrNull { o -> o.content?.any { i -> i.id == content.parentId && i.parentOrder == content.parentOrder } == true }
                    order?.content?.add(content)
                } else {
                    // Scans the cards from last to first, so i ends at -1 when no card's first
                    // item has this itemKeyId. This assumes every card has at least one item.
                    var i = visibleOrders!!.size - 1
                    while (i >= 0) {
                        if (visibleOrders!![i].content!![0].itemKeyId == content.itemKeyId) {
                            break
                        }
                        i--
                    }
                    if (i == -1) {
                        val o = MobileKitchenOrder()
                        o.content = ArrayList()
                        // Items are added through clone(), so a quantity change reaches them only
                        // in remove's group loop; children are added as the same instance.
                        o.content!!.add(content.clone())
                        visibleOrders!!.add(o)
                    } else {
                        visibleOrders?.get(i)!!.content!!.add(content.clone())
                    }
                }
            }
        }
        return inflater.inflate(R.layout.defaultview_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // add and the remove overloads use adapter!!, so they need this to have run. visibleOrders
        // must already be filled by onCreateView.
        adapter = OrderAdapter(receivedOrders!!, visibleOrders!!, requireActivity(), this, 1)

        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
    }

    override fun reset() {
        // All three lists are cleared before ViewFragment.reset runs.
        archivedOrders?.clear()
        visibleOrders?.clear()
        receivedOrders?.clear()
        super.reset()
    }

    /**
     * Removes a whole card. For each line, it scans receivedOrders for orders whose orderId equals
     * the line's parentOrder, then archives and deletes every element with the same id. Both loops
     * run backwards, so removeAt never shifts an index still to be visited.
     */
    override fun remove(position: Int) {
        for(content in visibleOrders!![position].content!!) {
            var i = receivedOrders!!.size - 1
            while (i > -1) {
                val order = receivedOrders!![i]
                if (order.orderId == content.parentOrder) {
                    var j = order.content!!.size - 1
                    while (j > -1) {
                        if (order.content!![j].id == content.id) {
                            archive(order, order.content!![j])
                            order.content!!.removeAt(j)
                        }
                        j--
                    }
                    // An order left with no content is dropped from receivedOrders.
                    if (receivedOrders!![i].content!!.size == 0) {
                        receivedOrders!!.removeAt(i)
                    }
                }
                i--
            }
        }
        visibleOrders?.removeAt(position)
        super.remove(position)
    }

    fun remove(parentId: Int, childGuid: String) {
       // Passing 0.0 as the quantity always removes the matching item outright.
       remove(parentId, childGuid, 0.0, false)
    }

    override fun remove(parentId: Int, childGuid: String, quantity: Double, fromServer: Boolean) {
        // position indexes getOriginalList(), and -1 means no matching order, so nothing changes.
        val position = getPosition(parentId, childGuid)
        if (position == -1) return
        val order = getOriginalList()!![position]
        // Holds the itemKeyId of the last matching item. It stays null if no content guid matches.
        var itemKeyId: String? = null
        // Each item is archived before its quantity changes or it is removed. A quantity equal to
        // the item's, or 0.0, removes it. Any other value is added, so 5 with -2 leaves 3, and -5
        // brings it to 0.0, which removes it.
        for(j in order.content!!.indices.reversed()) {
            if (order.content!![j].guid == childGuid) {
                itemKeyId = order.content!![j].itemKeyId
                archive(order, order.content!![j], fromServer)
                if (order.content!![j].quantity == quantity || quantity == 0.0) {
                    order.content!!.removeAt(j)
                } else {
                    order.content!![j].quantity += quantity
                    if (order.content!![j].quantity == 0.0) {
                        order.content!!.removeAt(j)
                    }
                }
            }
        }
        // If the order is now empty, it is removed from the original list.
        if (getOriginalList()!![position].content!!.size == 0) {
            getOriginalList()!!.removeAt(position)
        }
        // Applies the same quantity rule to the cloned line inside the card with this itemKeyId,
        // matched by guid and by parentOrder equal to parentId. For example, removing one of a
        // card's two lines notifies a change at i, and emptying the card notifies removal at i.
        var i = visibleOrders!!.size - 1
        while (i >= 0) {
            if (visibleOrders!![i].content!![0].itemKeyId == itemKeyId) {
                var j = visibleOrders!![i].content!!.size - 1
                while (j > -1) {
                    if (visibleOrders!![i].content!![j].guid == childGuid && visibleOrders!![i].content!![j].parentOrder == parentId) {
                        if (visibleOrders!![i].content!![j].quantity == quantity || quantity == 0.0) {
                            visibleOrders!![i].content!!.removeAt(j)
                        } else {
                            visibleOrders!![i].content!![j].quantity += quantity
                            if (visibleOrders!![i].content!![j].quantity == 0.0) {
                                visibleOrders!![i].content!!.removeAt(j)
                            }
                        }
                        // A change is notified even when the line was removed, because the card
                        // itself is still in place.
                        adapter!!.notifyItemChanged(i)
                    }
                    j--
                }
                if (visibleOrders!![i].content!!.size == 0) {
                    visibleOrders!!.removeAt(i)
                    adapter!!.notifyItemRemoved(i)
                }
            }
            i--
        }
        super.remove(parentId, childGuid, quantity, fromServer)
    }

    override fun add(kitchenOrder: MobileKitchenOrder) {
        // Priority orders go to the front of receivedOrders and the others to the end. Cards are
        // grouped by key either way.
        if (!hasPriority(kitchenOrder)) receivedOrders!!.add(kitchenOrder) else receivedOrders!!.add(0, kitchenOrder)
        for(content in kitchenOrder.content!!) {
            if (content.itemType == 3 || content.itemType == 8) {
                var o = visibleOrders?.firstOrNull { o -> o.content?.any { i -> i.id == content.parentId && i.parentOrder == content.parentOrder } == true }
                o?.content?.add(content)
            } else {
                var i = visibleOrders!!.size - 1
                while (i >= 0) {
                    if (visibleOrders!![i].content!![0].itemKeyId == content.itemKeyId) {
                        break
                    }
                    i--
                }
                if (i == -1) {
                    val o = MobileKitchenOrder()
                    o.content = ArrayList()
                    o.content!!.add(content.clone())
                    visibleOrders!!.add(o)
                    // The new card is appended last, so the adapter is told about an insert at the
                    // last index of its count.
                    adapter!!.notifyItemInserted(adapter!!.itemCount - 1)
                } else {
                    visibleOrders?.get(i)!!.content!!.add(content.clone())
                    // Adding to an existing card changes that card, so only index i is redrawn.
                    adapter!!.notifyItemChanged(i)
                }
            }
        }
        // The ViewFragment version runs after both lists and the adapter are updated.
        super.add(kitchenOrder)
    }
}
