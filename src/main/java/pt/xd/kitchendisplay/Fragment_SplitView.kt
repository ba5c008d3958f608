/*
 * Shows kitchen orders in two lists, with received orders in the first and archived orders in the
 * second. Removing a whole order or a single item archives it before taking it out of the received
 * list. Each change notifies the matching adapter and then hands off to the base class.
 */
package pt.xd.kitchendisplay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import pt.xd.xdmapi.entities.MobileKitchenOrder

class Fragment_SplitView : ViewFragment() {
    private var recyclerView2: RecyclerView? = null

    /**
     * Also counts as showing something when the archive holds any order, even if nothing else is
     * shown.
     */
    override val isShowingSomething: Boolean
        get() {
            if(super.isShowingSomething)
                return true
            if(archivedOrders != null) {
                if (archivedOrders!!.size != 0)
                    return true
            }
            return false
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        archivedOrders = application.archivedOrders
        // Each list gets half the configured columns, using integer division, so a dimension of 5
        // gives 2.
        numberOfColumns = resources.getDimension(R.dimen.numberofcolumns).toInt() / 2
        return inflater.inflate(R.layout.fragment_splitview, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The first adapter is given receivedOrders for both of its lists, while the second pairs
        // receivedOrders with archivedOrders under the split layout.
        adapter = Adapter_Order(receivedOrders!!, receivedOrders!!, activity!!, this, Adapter_Order.Layout.default)
        recyclerView = view.findViewById(R.id.recyclerView) as RecyclerView
        recyclerView!!.setLayoutManager(layoutManager)
        recyclerView!!.setAdapter(adapter)

        adapter2 = Adapter_Order(receivedOrders!!, archivedOrders!!, activity!!, this, Adapter_Order.Layout.split)
        recyclerView2 = view.findViewById<RecyclerView>(R.id.recyclerView2)
        recyclerView2!!.setLayoutManager(layoutManager)
        recyclerView2!!.setAdapter(adapter2)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recyclerView2!!.setAdapter(null)
    }

    override fun Reset() {
        // The archive is emptied and its list refreshed before the received orders are cleared and
        // the base reset runs.
        archivedOrders!!.clear()
        adapter2!!.notifyDataSetChanged()
        receivedOrders!!.clear()
        super.Reset()
    }

    override fun Remove(position: Int) {
        // The order is archived while it is still at this position, before removeAt shifts the
        // later entries up by one.
        Archive(receivedOrders!!.get(position))
        //default position as top so we don't scroll down the archived orders
        recyclerView2!!.getLayoutManager()!!.scrollToPosition(0)

        receivedOrders!!.removeAt(position)

        super.Remove(position)
    }

    fun Remove(parentId: Int, childGuid: String) {
        Remove(parentId, childGuid, 0.0, false)
    }

    override fun Remove(parentId: Int, childGuid: String, quantity: Double, fromServer: Boolean) {
        // If GetPosition returns -1, nothing is archived or removed, but the archive list is still
        // refreshed and the base still runs.
        var i = GetPosition(parentId, childGuid)
        if (i != -1) {
            var order = receivedOrders!!.get(i)
            // Iterating from the end keeps removeAt(j) from skipping entries, so every entry with
            // a matching guid is handled.
            for (j in order.content!!.size - 1 downTo 0) {
                var content = order.content!!.get(j)
                if (content.guid == childGuid) {
                    Archive(order, content, fromServer)
                    // A quantity equal to the entry's quantity, or 0.0, drops the whole entry. Any
                    // other value is added, so -2 on an entry of 5 leaves 3, and the entry is
                    // dropped only when it reaches exactly 0.0. It was archived once, above.
                    if (content.quantity == quantity || quantity == 0.0) {
                        order.content!!.removeAt(j)
                        adapter!!.notifyItemChanged(i)
                    } else {
                        content.quantity += quantity
                        if (content.quantity == 0.0) {
                            order.content!!.removeAt(j)
                            adapter!!.notifyItemChanged(i)
                        }
                    }
                }
            }
            // Once its last entry is gone, the whole order leaves the list and is reported as
            // removed at its earlier index i.
            if(order.content!!.size == 0) {
                receivedOrders!!.remove(order)
                adapter!!.notifyItemRemoved(i)
            }
        }
        adapter2!!.notifyDataSetChanged()
        super.Remove(parentId, childGuid, quantity, fromServer)
    }

    override fun Add(kitchenOrder: MobileKitchenOrder) {
        // Priority orders go to the top and the list scrolls there. Other orders are appended, and
        // itemCount-1 is their new index once the add is done.
        if(!hasPriority(kitchenOrder)) {
            receivedOrders!!.add(kitchenOrder)
            adapter!!.notifyItemInserted(adapter!!.itemCount-1)
        }
        else {
            receivedOrders!!.add(0, kitchenOrder)
            adapter!!.notifyItemInserted(0)
            recyclerView!!.getLayoutManager()!!.scrollToPosition(0)
        }
        super.Add(kitchenOrder)
    }
}
