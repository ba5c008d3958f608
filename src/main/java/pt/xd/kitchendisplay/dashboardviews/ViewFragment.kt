/*
 * Base fragment for the dashboard order views: it binds to the hosting StartActivity's received
 * and archived order lists, and subclasses supply the RecyclerView and adapters. Most changes to
 * the lists notify the matching adapter, save through application.updateStorage and then refresh
 * the activity with updateViews. Archiving an item reports it to the server at once or, between
 * batchMessagesToServerStart and a commit or rollback, queues it per order id. onCreateView must
 * run first, because it sets act, application and prefs, which the other methods read.
 */
package pt.xd.kitchendisplay.dashboardviews

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import pt.xd.kitchendisplay.StartActivity
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.Utils
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

open class ViewFragment : Fragment() {

    protected var numberOfColumns: Int = 0
    protected var recyclerView: RecyclerView? = null
    protected lateinit var application: Application
    protected lateinit var prefs: SharedPreferences

    /**
     * Shows receivedOrders, while adapter2 shows archivedOrders; restore and archive use each for
     * its own list.
     */
    protected var adapter: RecyclerView.Adapter<*>? = null
    protected var adapter2: RecyclerView.Adapter<*>? = null

    /**
     * Builds a new manager on each read: a uniform grid when the preference is true (its default),
     * otherwise a vertical staggered grid, both using numberOfColumns.
     */
    protected val layoutManager: RecyclerView.LayoutManager
        get() =
            if (PreferenceManager.getDefaultSharedPreferences(act).getBoolean("pref_key_forceorderbytime", true))
                GridLayoutManager(act, numberOfColumns)
            else
                StaggeredGridLayoutManager(numberOfColumns, StaggeredGridLayoutManager.VERTICAL)

    private lateinit var act: StartActivity

    private var batchMessagesToServer: Boolean = false
    /**
     * Keyed by orderId; each value is a clone of the order holding only the contents queued for
     * it.
     */
    private val batchMessagesQueue = mutableMapOf<Int, MobileKitchenOrder>()

    var receivedOrders: ArrayList<MobileKitchenOrder>? = null
    var archivedOrders: ArrayList<MobileKitchenOrder>? = null

    open fun isShowingSomething(): Boolean =
        receivedOrders != null && receivedOrders!!.size != 0


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        act = activity as StartActivity
        application = Application[act]
        prefs = PreferenceManager.getDefaultSharedPreferences(act)

        archivedOrders = application.archivedOrders
        receivedOrders = application.receivedOrders
        act.updateViews()
        // The base has no layout of its own and returns no view.
        return null
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Throws if recyclerView was never assigned.
        recyclerView!!.adapter = null
    }


    open fun reset() {
        adapter!!.notifyDataSetChanged()
        application.updateStorage()
        act.updateViews()
    }


    open fun remove(position: Int) {
        adapter!!.notifyItemRemoved(position)
        application.updateStorage()
        act.updateViews()
    }


    open fun remove(order: MobileKitchenOrder) {}


    /**
     * The base only saves and refreshes; quantity and fromServer are not used here.
     */
    open fun remove(parentId: Int, childGuid: String, quantity: Double = 0.0, fromServer: Boolean = false) {
        application.updateStorage()
        act.updateViews()
    }


    open fun add(kitchenOrder: MobileKitchenOrder) {

        application.updateStorage()
        act.updateViews()
    }


    /**
     * Appends a clone to the end of the received list and drops the original from the archive;
     * position must be a valid archive index.
     */
    fun restore(position: Int) {

        val mko = getArchived(position)
        receivedOrders!!.add(mko.clone())
        adapter!!.notifyItemInserted(receivedOrders!!.size - 1)
        archivedOrders!!.remove(mko)
        adapter2?.notifyItemRemoved(position)
        application.updateStorage()

    }

    fun archive(order: MobileKitchenOrder) {
        for (content in order.content!!) {
            archive(order, content)
        }
    }

    fun archive(order: MobileKitchenOrder, orderContent: MobileKitchenOrderContent, fromServer: Boolean = false) {



        // fromServer true skips reporting, so an item the server itself archived is not sent back.
        if (!fromServer) {
            //Notify server
            if (batchMessagesToServer)
                batchMessagesQueueAdd(order, orderContent)
            else
                Utils.notifyServer(act, order, orderContent)

        }

        // With no archive list, the server is still notified but nothing is kept locally.
        if (archivedOrders == null)
            return

        //Add to list of archived orders, in the correct position, avoid duplicates
        var exists = false
        for (a in 0 until archivedOrders!!.size) {
            val ax = archivedOrders!![a]
            if (ax.orderId == orderContent.parentOrder) {

                var notfound = true
                // Ends as the index just after the last content whose id is smaller; for ids [2,
                // 5, 9] and a new id 7 it reaches 2, giving [2, 5, 7, 9].
                var lastSmaller = 0
                for (b in ax.content!!.indices) {
                    val ox = ax.content!![b]
                    if (ox.id == orderContent.id)
                        notfound = false
                    if (lastSmaller <= b && ox.id < orderContent.id)
                        lastSmaller = b + 1
                }
                if (notfound) {
                    ax.content!!.add(lastSmaller, orderContent.clone())
                    adapter2?.notifyItemChanged(a)
                }
                // Set even when the item was already present, so a duplicate never creates a
                // second archived order.
                exists = true
            }

        }
        // A new archived order goes to the top, holding a clone with only this one content.
        if (!exists) {
            val mko = order.clone()
            mko.content!!.clear()
            mko.content!!.add(orderContent.clone())

            archivedOrders!!.add(0, mko)

            adapter2?.notifyItemInserted(0)
        }
    }

    fun hasPriority(kitchenOrder: MobileKitchenOrder): Boolean {

        // Priority applies only when the preference is on and any content has a negative quantity.
        if (prefs.getBoolean("pref_key_voidpriority", false))
            for (content in kitchenOrder.content!!)
                if (content.quantity < 0)
                    return true

        return false
    }


    fun getOriginalList(): ArrayList<MobileKitchenOrder>? {
        return receivedOrders
    }

    private fun getPosition(id: Int): Int {
        // Scans from the end, so the most recently added matching order wins; -1 when none match.
        for (i in getOriginalList()!!.indices.reversed()) {
            val o = getOriginalList()!![i]
            if (o.orderId == id)
                return i
        }
        return -1
    }

    /**
     * Matches both the order id and a content guid within that order.
     */
    fun getPosition(id: Int, childGuid: String): Int {
        for (i in getOriginalList()!!.indices.reversed()) {
            val order = getOriginalList()!![i]
            if (order.orderId == id && order.content != null)
                for (content in order.content!!) {
                    if (childGuid == content.guid)
                        return i
                }
        }
        return -1
    }


    operator fun get(id: Int): MobileKitchenOrder? {
        val pos = getPosition(id)
        return if (pos == -1)
            null
        else
            getOriginalList()!![pos]
    }


    private fun getArchived(position: Int): MobileKitchenOrder {
        return archivedOrders!![position]
    }


    fun batchMessagesToServerStart() {
        batchMessagesQueue.clear()
        batchMessagesToServer = true
    }


    /**
     * Returns false when no batch is open; otherwise sends the whole queue in one call and ends
     * batching.
     */
    fun batchMessagesToServerCommit(): Boolean {
        if (!batchMessagesToServer)
            return false

        Utils.notifyServerBatch(act, batchMessagesQueue)

        batchMessagesQueue.clear()
        batchMessagesToServer = false
        return true
    }


    /**
     * Drops the queued messages without sending them.
     */
    fun BatchMessagesToServerRollback(): Boolean {
        if (!batchMessagesToServer)
            return false

        batchMessagesQueue.clear()
        batchMessagesToServer = false
        return true
    }


    private fun batchMessagesQueueAdd(order: MobileKitchenOrder, orderContent: MobileKitchenOrderContent) {

        // The first item for an order clones the order with emptied contents; later items for that
        // id append to the same clone.
        var mko: MobileKitchenOrder? = batchMessagesQueue[order.orderId]
        if (mko == null) {
            mko = order.clone()
            if (mko.content == null)
                mko.content = ArrayList()
            else
                mko.content!!.clear()

            batchMessagesQueue[mko.orderId] = mko
        }
        mko.content!!.add(orderContent.clone())
    }
}
