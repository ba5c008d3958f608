/*
 * Flattens kitchen orders into one summed product list shown as "quantity x name" rows in a
 * RecyclerView. rebuildList builds visibleOrders from rawOrders in two passes. The first copies
 * each content line and adds up simple products that share a name or key. The second folds
 * together top-level products with the same itemKeyId and the same component keys. Binding and
 * counting read only visibleOrders, so the rows change only after rebuildList runs.
 */
package pt.xd.kitchendisplay.dashboardviews.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import pt.xd.kitchendisplay.R
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.utils.Utils
import pt.xd.xdmapi.utils.toString

class ListGroupedOrderAdapter (private val rawOrders: ArrayList<MobileKitchenOrder>) :
    RecyclerView.Adapter<ListGroupedOrderAdapter.ViewHolder>() {

    class ViewHolder(v: LinearLayout) : RecyclerView.ViewHolder(v) {
        var textView: TextView

        init {
            textView = v.findViewById(R.id.text)
        }
    }

    /**
     * Replaces visibleOrders with a new list on every call but does not notify the adapter, so a
     * rebuild after construction also needs a data-change signal.
     */
    fun rebuildList(){
        visibleOrders = ArrayList()
        for (order in rawOrders){
            for (product in order.content ?: continue){
                val productComps = order.content!!.firstOrNull { it.parentId == product.id }
                // Items that have components, or are components, are never merged here, into or
                // from; they are matched as whole sets in the second pass. Other items merge on
                // itemShortName, or on itemKeyId when both short names are empty.
                val visibleProduct = if (productComps != null || product.parentId != 0) null else visibleOrders!!.firstOrNull {
                    // A candidate is excluded when it is a component, or when its own order has a
                    // line whose parentId is its id; that order is found in rawOrders by matching
                    // parentOrder against orderId.
                    if (it.parentId != 0 || rawOrders.any { o -> o.orderId == it.parentOrder && o.content?.any { c -> c.parentId == it.id } == true }) false
                    else if(!it.itemShortName.isNullOrEmpty()) it.itemShortName == product.itemShortName
                    else it.itemShortName.isNullOrEmpty() && product.itemShortName.isNullOrEmpty() && it.itemKeyId == product.itemKeyId
                }
                if(visibleProduct == null){
                    // A clone is added, so summing quantities here does not change the lines
                    // inside rawOrders.
                    visibleOrders!!.add(product.clone())
                }else{
                    visibleProduct.quantity += product.quantity
                }
            }
        }
        //processar compostos
        for (i in visibleOrders!!.size - 1 downTo 0) {
            // Removing index i together with components placed before it can shrink the list by
            // more than one, so a later index may fall past the end.
            if (i >= visibleOrders!!.size) continue
            val product = visibleOrders!![i]
            val productComps = visibleOrders!!.filter { it.parentId == product.id && it.parentOrder == product.parentOrder }.sortedBy { it.itemKeyId }
            if(product.parentId != 0) continue
            //procura se existe um produto igual, e encaixar o componente
            for (q in i - 1 downTo 0){
                val productQuery = visibleOrders!![q]
                if(productQuery.parentId != 0 || productQuery.guid == product.guid) continue
                if (productQuery.itemKeyId != product.itemKeyId) continue
                val productQueryComps = visibleOrders!!.filter { it.parentId == productQuery.id && it.parentOrder == productQuery.parentOrder }.sortedBy { it.itemKeyId }
                // Since productQueryComps must be non-empty and the same size, products without
                // components never merge here. Example: Burger key 5 with comps 7 and 9 in orders
                // A and B gives [B_A,7,9,B_B,7,9]. At B_B the search reaches B_A, the sorted keys
                // 7,9 match, and B_A and each of its components end at quantity 2.
                if(productQueryComps.isEmpty() || productQueryComps.size != productComps.size) continue
                //comparar se todos os componentes são iguais
                var allCompsEqual = true
                for (z in productQueryComps.indices){
                    if(productQueryComps[z].itemKeyId == productComps[z].itemKeyId) continue
                    allCompsEqual = false
                    break
                }
                if (!allCompsEqual) continue
                //quandidade do produto
                productQuery.quantity += product.quantity
                //adicionar quantidade
                for (comp in productQueryComps){
                    comp.quantity += productComps.firstOrNull { it.itemKeyId == comp.itemKeyId}?.quantity ?: 0.0
                }
                visibleOrders!!.removeAt(i)
                visibleOrders!!.removeAll(productComps.toSet())
                break
            }
        }
    }

    /**
     * This declaration must stay above the init block: initializers run in source order, so an
     * init placed earlier would have its rebuilt list overwritten by this null.
     */
    private var visibleOrders: ArrayList<MobileKitchenOrderContent>? = null

    init {
        rebuildList()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder { // create a new view
        val v = LayoutInflater.from(parent.context).inflate(R.layout.orders_listitems_grouped, parent, false) as LinearLayout
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = visibleOrders?.get(position)
        if(item == null) return
        // Padding is reset for top-level rows because a recycled holder may still carry the 15 dp
        // indent of a component row.
        if(item.parentId != 0){
            holder.textView.setPadding(Utils.getDpSize(holder.textView.context, 15),0,0,0)
        } else {
            holder.textView.setPadding(0,0,0,0)
        }
        holder.textView.text = "${item.quantity.toString(3, false)} x ${if (item.itemShortName.isNullOrEmpty()) item.itemDescription else item.itemShortName}"
    }

    override fun getItemCount() = visibleOrders?.size ?: 0
}
