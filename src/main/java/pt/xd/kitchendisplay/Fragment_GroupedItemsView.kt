/*
 * Shows the kitchen's received orders regrouped by item instead of by order. Each entry in
 * visibleOrders holds clones of the items that share one itemKeyId, and items of type 3 or 8 join
 * the group that holds their parent item. onCreateView builds the groups from getReceivedOrders,
 * and onViewCreated passes both the received list and the groups to Adapter_Order. Add and the
 * Remove overloads keep the two lists in step before calling the base class, and the adapter
 * positions they notify are indexes into visibleOrders.
 */
package pt.xd.kitchendisplay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import pt.xd.xdmapi.entities.MobileKitchenOrder

class Fragment_GroupedItemsView : ViewFragment() {

    /**
     * One entry per group, and content[0] of each entry supplies the itemKeyId that lookups
     * compare against. It stays null until onCreateView runs, so onViewCreated, Add and the Remove
     * methods all need onCreateView to have run first.
     */
    private var visibleOrders: ArrayList<MobileKitchenOrder>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The dimension resource is cut to a whole number by toInt().
        setNumberOfColumns(resources.getDimension(R.dimen.numberofcolumns).toInt())

        visibleOrders = ArrayList()

        // Items are taken in list order, so a child of type 3 or 8 finds its parent's group only
        // if the parent came earlier. Otherwise firstOrNull gives null and the child is left out
        // of the grouped view.
        for (order in getReceivedOrders()!!) {
            for (orderItem in order.content!!) {
                when (orderItem.itemType) {
                    // Items of these types join the group that holds their parent item
                    3, 8 -> {
                        val offerOrder = visibleOrders?.firstOrNull { o ->
                            o.content?.firstOrNull { c ->
                                c.id == orderItem.parentId && c.parentOrder == orderItem.parentOrder } != null
                        }
                        // Unlike the other item types, the child is added without clone().
                        offerOrder?.content?.add(orderItem)
                    }
                    else -> {
                        var foundOrderIndex = -1
                        // The search runs from the end and stops at the first match. content[0] is
                        // read without a size check, so every group must hold at least one item.
                        // Both removal paths keep this by dropping a group once it is empty.
                        for (k in visibleOrders!!.indices.reversed()) {
                            if (visibleOrders!![k].content!![0].itemKeyId == orderItem.itemKeyId) {
                                foundOrderIndex = k
                                break
                            }
                        }
                        if (foundOrderIndex == -1) {
                            val kitchenOrder = MobileKitchenOrder()
                            kitchenOrder.content = ArrayList()
                            // The items of a group are copies, so Remove changes each quantity
                            // once, in the group loop. The first item's itemKeyId is the key that
                            // every later lookup compares against.
                            kitchenOrder.content!!.add(orderItem.clone())
                            visibleOrders!!.add(kitchenOrder)
                        } else {
                            visibleOrders!![foundOrderIndex].content!!.add(orderItem.clone())
                        }
                    }
                }
            }
        }

        return inflater.inflate(R.layout.fragment_defaultview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter is built only after onCreateView has filled visibleOrders, and the layout
        // manager comes from the base class.
        setAdapter(Adapter_Order(getReceivedOrders()!!, visibleOrders!!, activity!!, this, Adapter_Order.Layout.grouped))
        setRecyclerView(view.findViewById<View>(R.id.recycler_view_kitchen) as RecyclerView)
        getRecyclerView()!!.layoutManager = getLayoutManager()
        getRecyclerView()!!.adapter = getAdapter()
    }

    override fun Reset() {
        getArchivedOrders()!!.clear()
        visibleOrders!!.clear()
        getReceivedOrders()!!.clear()
        super.Reset()
    }

    /**
     * Removes a whole group. For each item in it, every received order whose orderId equals the
     * item's parentOrder archives and then loses each entry with the same id. Both loops run
     * backwards, so removeAt does not shift entries that are still to be visited.
     */
    override fun Remove(position: Int) {
        for (orderItem in visibleOrders!![position].content!!) {
            for (i in getReceivedOrders()!!.indices.reversed()) {
                val order = getReceivedOrders()!![i]
                if (order.orderId == orderItem.parentOrder) {
                    for (j in order.content!!.indices.reversed()) {
                        if (order.content!![j].id == orderItem.id) {
                            Archive(order, order.content!![j])
                            order.content!!.removeAt(j)
                        }
                    }
                    // Checked after the inner loop: an order with no items left leaves the
                    // received list as well.
                    if (getReceivedOrders()!![i].content!!.size == 0) {
                        getReceivedOrders()!!.removeAt(i)
                    }
                }
            }
        }
        // The group is removed only now because the loop above reads its items.
        visibleOrders!!.removeAt(position)
        super.Remove(position)
    }

    /**
     * A local removal, so fromServer is false.
     */
    fun Remove(parentId: Int, childGuid: String) {
        // 0.0 drops the item whatever its quantity.
        Remove(parentId, childGuid, 0.0, false)
    }

    /**
     * Works in two passes over the same guid. The first pass archives and lowers or drops the
     * matching items of the order at GetPosition in GetOriginalList. The second pass does the same
     * to the groups, where a match also needs parentOrder to equal parentId. If GetPosition gives
     * -1, the method returns before changing anything.
     */
    override fun Remove(parentId: Int, childGuid: String, quantity: Double, fromServer: Boolean) {
        // Holds the itemKeyId of the last item matched by guid, which decides the groups the
        // second pass searches.
        var itemKeyId: String? = null
        val position = GetPosition(parentId, childGuid)
        if (position == -1) return
        val order = GetOriginalList()!![position]
        for(i in order.content!!.indices.reversed()) {
            if (order.content!![i].guid == childGuid) {
                itemKeyId = order.content!![i].itemKeyId
                Archive(order, order.content!![i], fromServer)
                // An exact match of the quantity, or 0.0, drops the item. Otherwise the quantity is
                // added, e.g. 3.0 with -1.0 leaves 2.0, and 3.0 with -3.0 reaches 0.0 and drops it.
                if (order.content!![i].quantity == quantity || quantity == 0.0) {
                    order.content!!.removeAt(i)
                }
                else {
                    order.content!![i].quantity += quantity
                    if (order.content!![i].quantity == 0.0) {
                        order.content!!.removeAt(i)
                    }
                }
            }
        }
        // The order's position is removed only after the item loop has finished with it.
        if(order.content!!.size == 0)
            GetOriginalList()!!.removeAt(position)

        // Groups are walked backwards so that removing an emptied group does not skip the one
        // after it.
        for(i in visibleOrders!!.indices.reversed()) {
            if (visibleOrders!![i].content!![0].itemKeyId == itemKeyId) { //all items have the same itemKeyId
                //Process relevant item for the grouped view
                for (j in visibleOrders!![i].content!!.indices.reversed()) {
                    if (visibleOrders!![i].content!![j].guid == childGuid && visibleOrders!![i].content!![j].parentOrder == parentId) {
                        if (visibleOrders!![i].content!![j].quantity == quantity || quantity == 0.0) {
                            visibleOrders!![i].content!!.removeAt(j)
                        }
                        else {
                            visibleOrders!![i].content!![j].quantity += quantity
                            if (visibleOrders!![i].content!![j].quantity == 0.0) {
                                visibleOrders!![i].content!!.removeAt(j)
                            }
                        }
                        // Sent once for each matched item, even when the same group is removed
                        // right after.
                        getAdapter()!!.notifyItemChanged(i)
                    }
                }
                //Delete empty orders
                if (visibleOrders!![i].content!!.size == 0) {
                    visibleOrders!!.removeAt(i)
                    // This comes after the change notice for the same index, so adapter positions
                    // stay in step with visibleOrders.
                    getAdapter()!!.notifyItemRemoved(i)
                }
            }
        }

        super.Remove(parentId, childGuid, quantity, fromServer)
    }

    override fun Add(kitchenOrder: MobileKitchenOrder) {
        // Priority orders go to the front of the received list and others to the end. Groups are
        // never reordered, so priority affects only positions in the received list.
        if(!hasPriority(kitchenOrder)) {
            getReceivedOrders()!!.add(kitchenOrder)
        }
        else {
            getReceivedOrders()!!.add(0, kitchenOrder)
        }

        for(orderItem in kitchenOrder.content!!) {
            when (orderItem.itemType) {
                // Items of these types join the group that holds their parent item
                3, 8 -> {
                    val offerOrder = visibleOrders?.firstOrNull { o ->
                        o.content?.firstOrNull { c ->
                            c.id == orderItem.parentId && c.parentOrder == orderItem.parentOrder } != null
                    }
                    offerOrder?.content?.add(orderItem)
                }
                else -> {
                    var foundOrderIndex = -1
                    for (k in visibleOrders!!.indices.reversed()) {
                        if (visibleOrders!![k].content!![0].itemKeyId == orderItem.itemKeyId) {
                            foundOrderIndex = k
                            break
                        }
                    }
                    if (foundOrderIndex == -1) {
                        val neworder = MobileKitchenOrder()
                        neworder.content = ArrayList()
                        // The items of a group are copies, so Remove changes each quantity
                        // once, in the group loop. The first item's itemKeyId is the key that
                        // every later lookup compares against.
                        neworder.content!!.add(orderItem.clone())
                        visibleOrders!!.add(neworder)
                        // Called after the group is appended, so itemCount - 1 points at the last
                        // adapter position.
                        getAdapter()!!.notifyItemInserted(getAdapter()!!.itemCount - 1)
                    }
                    else {
                        visibleOrders!![foundOrderIndex].content!!.add(orderItem.clone())
                        // An item that joins an existing group redraws that group's row instead of
                        // adding a new one.
                        getAdapter()!!.notifyItemChanged(foundOrderIndex)
                    }
                }
            }
        }

        // The base class runs only after both lists have been updated.
        super.Add(kitchenOrder)
    }
}
