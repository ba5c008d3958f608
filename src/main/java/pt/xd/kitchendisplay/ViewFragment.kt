/*
 * Base fragment that shows kitchen orders in a RecyclerView and uses a second adapter for archived
 * orders. onCreateView binds the activity, the preferences, and the received and archived lists
 * held by Application, so it must run before any other member that uses them. Reset, Remove and
 * Add notify the adapter, save through application.updateStorage and refresh the activity. Archive
 * moves order lines into the archived list, grouped by parent order, and Restore copies an
 * archived order back to the received list.
 */
package pt.xd.kitchendisplay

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
import pt.xd.kitchendisplay.utils.Application
import pt.xd.kitchendisplay.utils.Utils
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

open class ViewFragment : Fragment() {
    protected var recyclerView: RecyclerView? = null
    protected var numberOfColumns = 0

    @Suppress("MemberVisibilityCanBePrivate")
    protected lateinit var act:Activity_Start
    protected lateinit var application: Application
    protected lateinit var prefs:SharedPreferences

    /**
     * Built again on every access. When pref_key_forceorderbytime is on (default true) it returns
     * a uniform GridLayoutManager, otherwise a vertical StaggeredGridLayoutManager. Both use
     * numberOfColumns, which stays 0 until something assigns it.
     */
    protected val layoutManager: RecyclerView.LayoutManager get(){
        return if(PreferenceManager.getDefaultSharedPreferences(act).getBoolean("pref_key_forceorderbytime", true))
            GridLayoutManager(act, numberOfColumns)
        else
            StaggeredGridLayoutManager(numberOfColumns, StaggeredGridLayoutManager.VERTICAL)
    }

    protected var adapter: RecyclerView.Adapter<*>? = null
    protected var adapter2: RecyclerView.Adapter<*>? = null

    var receivedOrders: ArrayList<MobileKitchenOrder>? = null
    var archivedOrders: ArrayList<MobileKitchenOrder>? = null

    /**
     * True only when the received list is bound and holds at least one order.
     */
    open val isShowingSomething: Boolean
        get() {
                return receivedOrders != null && receivedOrders!!.size != 0
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        act = this.activity as Activity_Start
        application = Application.Get(act)
        prefs = PreferenceManager.getDefaultSharedPreferences(act)
        archivedOrders = application.archivedOrders
        receivedOrders = application.receivedOrders
        // Returns null, so this base class inflates no layout of its own.
        act.updateViews()
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Needs recyclerView to have been assigned, or this throws.
        recyclerView!!.adapter = null
    }

    open fun Reset(){
        adapter!!.notifyDataSetChanged()
        application.updateStorage()
        act.updateViews()
    }

    open fun Remove(position:Int){
        adapter!!.notifyItemRemoved(position)
        application.updateStorage()
        act.updateViews()
    }

   /**
    * These base versions of Remove and Add change no list. They only save and refresh.
    */
   open fun Remove(parentId:Int,childGuid:String,quantity:Double = 0.0,fromServer:Boolean = false) {
       application.updateStorage()
       act.updateViews()
    }


    open fun Add(kitchenOrder: MobileKitchenOrder) {
        application.updateStorage()
        act.updateViews()
    }

    /**
     * The clone is added at the end of the received list, so the insertion notice uses the last
     * index. The original is then dropped from the archive at the same position. updateViews is
     * not called here.
     */
    fun Restore(position: Int) {
        val order = GetArchived(position) ?: return
        receivedOrders!!.add(order.clone_2())
        adapter!!.notifyItemInserted(receivedOrders!!.size-1)
        archivedOrders!!.remove(order)
        adapter2?.notifyItemRemoved(position)
        application.updateStorage()
    }

    fun Archive(order: MobileKitchenOrder) {
        // Archives every line of the order separately. content must not be null.
        for (content in order.content!!)
            Archive(order, content)
    }

    fun Archive(order: MobileKitchenOrder, orderContent: MobileKitchenOrderContent,
                              fromServer :Boolean = false){
        // Lines archived because of a server message are not reported back to the server.
        if (!fromServer)
            Utils.NotifyServer(act,order,orderContent)
        // If the archive list is unbound, nothing is archived, but the server has already been
        // notified above.
        val archived = archivedOrders ?: return
        var OrderParentFound = false
        for (i in archived.indices) {
            val currentOrder = archived[i]
            if (currentOrder.orderId == orderContent.parentOrder) {
                
                var found = false
                // Insertion index that keeps the content sorted by id
                var lowPos = 0
                
                // Finds any line with the same id and the index just past the last smaller id.
                // Example: ids [2,5,9] and new id 7 give lowPos 1, then 2, and 9 leaves it
                // unchanged, so the line is inserted at 2, giving [2,5,7,9].
                for (j in currentOrder.content!!.indices)
                {
                    if (currentOrder.content!![j].id == orderContent.id) {
                        found = true
                    }
                
                    if(lowPos <= j && currentOrder.content!![j].id < orderContent.id)
                        lowPos = j + 1
                }
                if(!found) {
                    currentOrder.content!!.add(lowPos, orderContent.clone_2())
                    adapter2?.notifyItemChanged(i)
                }
                // A line already present is left as it is, but the parent still counts as found.
                OrderParentFound = true
            }
        }
        // With no archived parent, a clone holding only this line goes to the top of the archive.
        if(!OrderParentFound){
            val newMkO = order.clone_2()
            newMkO.content!!.clear()
            newMkO.content!!.add(orderContent.clone_2())

            archivedOrders!!.add(0,newMkO)
            adapter2?.notifyItemInserted(0)
        }
    }


    /**
     * Applies only with pref_key_voidpriority on. Then any line with a negative quantity gives the
     * order priority.
     */
    fun hasPriority(kitchenOrder: MobileKitchenOrder): Boolean {
        if (prefs.getBoolean("pref_key_voidpriority", false)) {
            for (currentContent in kitchenOrder.content!!)
                if (currentContent.quantity < 0)
                    return true
            return false
        }
        return false
    }

    fun GetOriginalList(): ArrayList<MobileKitchenOrder>? {
        return receivedOrders
    }

    fun GetPosition(id: Int): Int {
        // Scans from the end, so the last order with this id wins. Returns -1 when there is none.
        for (i in GetOriginalList()!!.size - 1 downTo 0) {
            val order = GetOriginalList()!![i]
            if (order.orderId == id) {
                return i
            }
        }
        return -1
    }



    /**
     * Needs both the order id and one line's guid to match.
     */
    fun GetPosition(id: Int, childGuid: String): Int {
        for (i in GetOriginalList()!!.size - 1 downTo 0) {
            val order = GetOriginalList()!![i]
            if (order.orderId == id && order.content != null) {
                for (content in order.content!!)
                    if (childGuid == content.guid)
                        return i
            }
        }
        return -1
    }

    fun Get(id: Int): MobileKitchenOrder? {
        val pos = GetPosition(id)
        return if (pos == -1)
            null
        else
            GetOriginalList()!![pos]
    }

    /**
     * Has no bounds check, so an out-of-range position throws rather than returning null.
     */
    fun GetArchived(position: Int): MobileKitchenOrder? {
        return archivedOrders!![position]
    }


}
