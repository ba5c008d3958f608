/*
 * Shows kitchen orders in two lists side by side: pending orders on one side and archived orders
 * on the other. Orders and their lines are removed from the pending list after being handed to the
 * base class's archive, and the archived list is refreshed afterwards. Both lists come from the
 * base fragment and the application, so the views must be created before any add, remove or reset
 * runs.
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

class SplitViewFragment : ViewFragment()
{
    /**
     * Holds the archived orders list. It is set in onViewCreated and used by the remove and
     * destroy paths.
     */
    private var recyclerView2:   RecyclerView? = null

    /**
     * An archive that is null or empty counts as showing nothing.
     */
    override fun isShowingSomething() : Boolean
    {
        if (super.isShowingSomething())
            return true

        return archivedOrders != null && archivedOrders!!.size != 0
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?) : View
    {
        super.onCreateView(inflater, container, savedInstanceState)

        archivedOrders     = application.archivedOrders
        // Each side gets half the configured column count, using integer division. For example, 6
        // gives 3 and 5 gives 2.
        numberOfColumns    = resources.getDimension(R.dimen.numberofcolumns).toInt() / 2

        return inflater.inflate(R.layout.splitview_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        adapter = OrderAdapter(receivedOrders!!, receivedOrders!!, requireActivity(),this, 0)

        recyclerView     = view.findViewById(R.id.recyclerView)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.adapter       = adapter

        // The third argument is the list this adapter displays, so this adapter shows the archive
        // while the first one shows pending orders.
        adapter2         = OrderAdapter(receivedOrders!!, archivedOrders!!, requireActivity(),this, 2)
        recyclerView2    = view.findViewById(R.id.recyclerView2)
        recyclerView2!!.layoutManager = layoutManager
        recyclerView2!!.adapter       = adapter2
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        recyclerView2!!.adapter = null
    }

    override fun reset()
    {
        // The archive is cleared and its view refreshed before the pending list is cleared and the
        // base class resets.
        archivedOrders!!.clear()
        adapter2!!.notifyDataSetChanged()

        receivedOrders!!.clear()

        super.reset()
    }

    override fun remove(position: Int)
    {
        // The order is read and archived before removeAt, because after that the index would point
        // at a different order.
        val kitchenOrder = receivedOrders!![position]

        archive(kitchenOrder)

        // scroll to the beginning of the recyclerView2 to focus what was removed
        recyclerView2!!.layoutManager!!.scrollToPosition(0)

        receivedOrders!!.removeAt(position)

        super.remove(position)
    }

    fun remove(parentId: Int, childGuid: String)
    {
        // A quantity of 0.0 drops the whole line, and the call is treated as local rather than
        // from the server.
        remove(parentId, childGuid, 0.0 , false)
    }

    override fun remove(parentId: Int, childGuid: String, quantity: Double, fromServer: Boolean)
    {
        val position     = getPosition(parentId, childGuid)

        // When no order matches, getPosition returns -1. Only the archive refresh and the base
        // call still run.
        if (position != -1)
        {
            val kitchenOrder = receivedOrders!![position]

            // iterate backwards so removing an item doesn't shift the ones still to visit
            for (i in kitchenOrder.content!!.size - 1 downTo 0)
            {
                val content = kitchenOrder.content!![i]

                if (content.guid == childGuid)
                {
                    // Archived once, before the change, as the other views do
                    archive(kitchenOrder, content, fromServer)

                    // A quantity equal to the line's, or 0.0, drops it
                    if (content.quantity == quantity || quantity == 0.0)
                    {
                        kitchenOrder.content!!.removeAt(i)
                        adapter!!.notifyItemChanged(position)
                    }
                    else
                    {
                        // The quantity is added, so a negative value reduces the line. For
                        // example, 3.0 plus -1.0 leaves 2.0, while 3.0 plus -3.0 reaches 0.0 and
                        // drops the line.
                        content.quantity = content.quantity + quantity

                        if (content.quantity == 0.0)
                        {
                            kitchenOrder.content!!.removeAt(i)
                            adapter!!.notifyItemChanged(position)
                        }

                    }
                }
            }

            // An order with no lines left leaves the pending list.
            if (kitchenOrder.content!!.size == 0)
            {
                receivedOrders!!.remove(kitchenOrder)
                adapter!!.notifyItemRemoved(position)
            }
        }

        // The archive calls above may have changed the archived list, so the whole list is
        // redrawn.
        adapter2!!.notifyDataSetChanged()

        super.remove(parentId, childGuid, quantity, fromServer)
    }

    override fun add(kitchenOrder: MobileKitchenOrder)
    {
        if (!hasPriority(kitchenOrder))
        {
            receivedOrders!!.add(kitchenOrder)
            // After the append, itemCount minus 1 is the new order's index.
            adapter!!.notifyItemInserted(adapter!!.itemCount - 1)
        }
        else
        {
            // Priority orders go to the top, and the list scrolls there so they are seen.
            receivedOrders!!.add(0, kitchenOrder)
            adapter!!.notifyItemInserted(0)
            recyclerView!!.layoutManager!!.scrollToPosition(0)
        }

        super.add(kitchenOrder)
    }
}
