/*
 * Shows kitchen orders as RecyclerView cards in one of three modes (Default, Grouped or Split),
 * chosen by the constructor's `layout` value. Display preferences are read once when the adapter
 * is built. onBindViewHolder fills each card: the header text comes from Header, the item lines
 * from getFormattedTextFrom and the elapsed time from getTimerString. Each bound holder owns a
 * Timer that refreshes its time and item colours every 2.5 seconds on the UI thread, and
 * onViewRecycled cancels it. Taps open Dialog_Order for the tapped order, and long presses hand
 * the position to viewFragment's Remove or Restore.
 */
package pt.xd.kitchendisplay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.utils.round
import pt.xd.xdmapi.utils.toString

/**
 * visibleOrders supplies the card positions and the item count. receivedOrders is read only when a
 * Default card is tapped while the grouping preference is on, and it is indexed by the same
 * adapter position.
 */
class Adapter_Order(
    private val receivedOrders: ArrayList<MobileKitchenOrder>,
    private val visibleOrders: ArrayList<MobileKitchenOrder>,
    private val act: Activity,
    private val viewFragment: ViewFragment,
    private val layout: Int
) : RecyclerView.Adapter<Adapter_Order.ViewHolder>() {
    /**
     * These values are read once, so a preference changed later takes effect only in a newly built
     * adapter.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(act)
    private val prefShowEmployee:Boolean = prefs.getBoolean("pref_key_showemployee", true)
    val prefSimplifyGrouped:Boolean = prefs.getBoolean("pref_key_simplifygrouped", true)
    private val prefShowTimer:Boolean = prefs.getBoolean("pref_key_showtimer", true)
    private val prefShowOrderNumber:Boolean = prefs.getBoolean("pref_key_showordernumber", true)
    private val prefShowTable:Boolean = prefs.getBoolean("pref_key_showtable", true)
    private val prefPrepareProductsByTime:Boolean = prefs.getBoolean("pref_key_prepareproductsbytime", false)
    private val prefShouldGroup:Boolean = prefs.getBoolean("pref_key_shouldgroup", false)

    /**
     * These are the mode codes compared against `layout` throughout the class, and passed to
     * Dialog_Order as the layout extra.
     */
    object Layout
    {
        val Default = 0
        var Grouped = 1
            private set
        var Split = 2
            private set
    }

    /**
     * Caches the card's child views so binding does no lookups; `timer` belongs to this holder and
     * is replaced on every bind.
     */
    class ViewHolder(var linearLayout: LinearLayout) :
        RecyclerView.ViewHolder(linearLayout) {
        var cardView: CardView = linearLayout.findViewById(R.id.card_view)
        var tableText: TextView = linearLayout.findViewById(R.id.table_text)
        var timerText: TextView = linearLayout.findViewById(R.id.timer_text)
        var orderText: TextView = linearLayout.findViewById(R.id.order_text)
        var employeeText: TextView = linearLayout.findViewById(R.id.employee_text)
        var orderNumberText: TextView = linearLayout.findViewById(R.id.order_number_text)
        var timer: Timer? = null
    }

    /**
     * Passing attachToRoot as false leaves adding the view to the RecyclerView itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val cardView = LayoutInflater.from(parent.context)
            .inflate(R.layout.griditems_orders, parent, false) as LinearLayout
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = visibleOrders[position]
        val data =  Header.GetTitle(act, layout, order)
        // An empty title hides the row instead of leaving a blank line, for example in Default or
        // Split mode with pref_key_showtable off.
        if (data.isEmpty()) {
            holder.tableText.visibility = View.GONE
        } else {
            holder.tableText.text = data
            holder.tableText.visibility = View.VISIBLE
        }

        val employee =  Header.GetSubtitle(act, layout, order, viewFragment)
        // The subtitle is still computed when the preference is off, so Grouped mode still needs
        // resolvable parent orders.
        if (prefShowEmployee){
            if(employee.isNotEmpty()) {
                holder.employeeText.text = employee
                holder.employeeText.visibility = View.VISIBLE
            } else {
                holder.employeeText.visibility = View.GONE
            }
        }
        else {
            holder.employeeText.visibility = View.GONE
        }

        // In Grouped mode a card stands for items pooled from several orders, so no single order
        // number applies.
        if (prefShowOrderNumber && layout != Layout.Grouped) {
            holder.orderNumberText.text = "Pedido nº${order.orderId}"
        }else {
            holder.orderNumberText.visibility = View.GONE
        }

        // Holders are reused for other positions, so the previous timer must stop; otherwise it
        // would keep writing its old order's text into this card.
        holder.timer?.cancel()
        holder.timer = Timer(false)
        // The first tick comes after 2500 ms and then every 2500 ms. TimerTask runs on a
        // background thread, so the view updates are posted through runOnUiThread.
        holder.timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                act.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (layout == Layout.Default || layout == Layout.Split)
                            holder.timerText.text = getTimerString(order.timeReceived)
                        // The item text is rebuilt on each tick because its colours depend on the
                        // minutes elapsed since the order was received.
                        if (layout != Layout.Grouped || !prefSimplifyGrouped)
                            holder.orderText.text = Html.fromHtml(getFormattedTextFrom(order))
                    }
                })
            }
        }, 2500, 2500)

        // Grouped cards combine orders received at different times, so they show no timer.
        if (layout == Layout.Grouped)
            holder.timerText.text = ""

        if (layout == Layout.Split) {
            val background = holder.cardView.background
            // Split cards are dimmed by setting the background drawable's alpha to 30 out of 255.
            background.alpha = 30 // from 0 to 255, 255 is opaque
        }

        // When the timer preference is on, the text is set right away so the card does not stay
        // blank until the first 2500 ms tick.
        if (!prefShowTimer)
            holder.timerText.visibility = View.GONE
        else if (layout == Layout.Default || layout == Layout.Split)
            holder.timerText.text = getTimerString(order.timeReceived)

        holder.linearLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Split cards ignore taps; they only react to long presses, which restore them.
                if(layout != Layout.Split) {
                    val intent = Intent(act, Dialog_Order::class.java)
                    // holder.adapterPosition is read at tap time, not at bind time, so the order
                    // picked follows any moves made since binding.
                    if (layout == Layout.Default && prefShouldGroup)
                        intent.putExtra(Dialog_Order.PARAMETER_ORDER, receivedOrders[holder.adapterPosition] as Serializable)
                    else
                        intent.putExtra(Dialog_Order.PARAMETER_ORDER, visibleOrders[holder.adapterPosition] as Serializable)

                    intent.putExtra(Dialog_Order.PARAMETER_LAYOUTID, layout)
                    act.startActivityForResult(intent, Dialog_Order.REQUEST_CODE)
                }
            }
        })
        // Returning true consumes the long press, so the click listener does not also fire. Split
        // cards are restored; every other mode removes the card.
        holder.linearLayout.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                if (layout != Layout.Split)
                    viewFragment.Remove(holder.adapterPosition)
                else
                    viewFragment.Restore(holder.adapterPosition)

                return true
            }
        })

        // In simplified Grouped mode only the subtitle totals are shown, and the subtitle takes
        // the item text's default colour so it reads as the main text.
        if(layout == Layout.Grouped && prefSimplifyGrouped) {
            holder.orderText.visibility = View.GONE
            holder.employeeText.setTextColor(holder.orderText.textColors!!.defaultColor)
        }
        else {
            holder.orderText.text = Html.fromHtml(getFormattedTextFrom(order))
        }

        // Only positions beyond the highest one animated so far fade in, so scrolling back does
        // not replay the animation.
        setAnimation(holder.itemView, position)
    }

    /**
     * The elapsed time is divided by 10000, passed through round(1), truncated by toLong and
     * multiplied back. The result is therefore a whole multiple of 10000 ms, and the text changes
     * in 10-second steps.
     */
    fun getTimerString(orderTimeReceived: Long): String {
        val timerInMilliseconds = System.currentTimeMillis() - orderTimeReceived
        val timerDate = Date(timerInMilliseconds)

        timerDate.time = (timerDate.time.toDouble() / 10000.0).round(1).toLong() * 10000

        // Integer division by a day gives whole days. A value of 2 or more shows the day count,
        // capped as "+30" above 30; exactly 1 covers 24 to 47 hours and uses the singular string.
        if (timerDate.time / (1000 * 60 * 60 * 24) > 1) {
            if (timerDate.time / (1000 * 60 * 60 * 24) > 30)
                return act.getString(R.string.xdays, "+30")
            else
                return act.getString(R.string.xdays, (timerDate.time / (1000 * 60 * 60 * 24)).toString())
        }
        if (timerDate.time / (1000 * 60 * 60 * 24) == 1L)
            return act.getString(R.string.xday, (timerDate.time / (1000 * 60 * 60 * 24)).toString())
        // From 3 hours up, only whole hours are shown, so 3 h 59 m reads as 3.
        if (timerDate.time / (1000 * 60 * 60) >= 3)
            return act.getString(R.string.xhours, (timerDate.time / (1000 * 60 * 60)).toString())
        else if (timerDate.time / (1000 * 60 * 60) >= 1)
            // Between 1 and 3 hours the remainders give HH:MM:SS. For example, 5,430,000 ms is 1
            // hour, 90−60 = 30 minutes and 5430−5400 = 30 seconds, giving "01:30:30".
            return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(timerDate.time),
                TimeUnit.MILLISECONDS.toMinutes(timerDate.time) - TimeUnit.HOURS.toMinutes(
                    TimeUnit.MILLISECONDS.toHours(timerDate.time)
                ),
                TimeUnit.MILLISECONDS.toSeconds(timerDate.time) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timerDate.time))
            )
        else
            return SimpleDateFormat("mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(timerDate)
    }

    /**
     * The timer is stopped once the holder is recycled; binding again starts a new one.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        // Stops this holder's refresh ticks so a detached card is not updated in the background.
        holder.timer?.cancel()
        super.onViewRecycled(holder);
    }

    //Animação
    private var lastPosition = -1
    /**
     * lastPosition is only ever raised here.
     */
    private fun setAnimation(viewToAnimate: View, position: Int) {
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(act, android.R.anim.fade_in)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    /**
     * These static helpers take a Context instead of the adapter's state, so they can be called
     * without an adapter instance; each call reads the default preferences again.
     */
    object Header {
        fun GetTitle(cxt: Context, layout: Int, order: MobileKitchenOrder): String {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(cxt)

            var data: String
            // In Grouped mode the title is the first content item's description, so content must
            // be non-null and non-empty or this throws.
            if (layout == Layout.Default || layout == Layout.Split) {
                val prefShowTable: Boolean =
                    prefs.getBoolean("pref_key_showtable", true)
                data = if (prefShowTable) order.tableDescription else ""
            } else {
                data = order.content!![0].itemDescription!!
            }
            return data
        }

        /**
         * Returns the localized order-number label with the order id for Default and Split, and an
         * empty string for Grouped.
         */
        fun GetSubSubtitle(cxt: Context, layout: Int, order: MobileKitchenOrder): String {
            var data = ""
            if (layout == Layout.Default || layout == Layout.Split) {
                data = cxt.getString(R.string.ordernumber) + " " + order.orderId
            }
            return data
        }

        /**
         * Default and Split return "userId - userName". Grouped returns one "description:
         * quantity" line per item of type 3 or 8, followed by the summed quantity of all other
         * items, plus table information when a ViewFragment is supplied.
         */
        fun GetSubtitle(
            cxt: Context,
            layout: Int,
            order: MobileKitchenOrder,
            viewFragment: ViewFragment?,
            showFull: Boolean = false
        ): String {
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(cxt)

            var data: String = ""
            if (layout == Layout.Default || layout == Layout.Split) {
                data = order.userId.toString() + " - " + order.userName
            } else if (layout == Layout.Grouped) {
                if (viewFragment != null) {
                    val tables = ArrayList<Int>()
                    for (content in order.content!!) {
                        // The `!!` requires every content item's parentOrder to be known to
                        // viewFragment; an unresolved one throws.
                        val currentOrder = viewFragment.Get(content.parentOrder)!!

                        var contains = false
                        // This linear scan keeps `tables` free of duplicate table numbers, so its
                        // size is the count of distinct tables.
                        for (tableNumber in tables)
                            if (tableNumber == currentOrder.tableNumber)
                                contains = true

                        if (!contains)
                            tables.add(currentOrder.tableNumber)
                    }
                    var totalItems: Double = 0.0;
                    for (content in order.content!!) {
                        // For example, a type 3 entry "Sauce" with quantity 2 adds "Sauce: 2",
                        // while entries of other types with quantities 1.0 and 3.0 add up to a
                        // total of 4.
                        if (content.itemType == 3 || content.itemType == 8) {
                            data += "${content.itemDescription}: ${content.quantity.toInt()}\n"
                        } else {
                            totalItems += content.quantity
                        }
                    }
                    // With one table, the table description is added only when simplified grouping
                    // is off, for example "Table 5, Total: 4".
                    if (tables.size == 1) {
                        if (!prefs.getBoolean("pref_key_simplifygrouped", true)) {
                            val currentOrder = viewFragment.Get(order.content!![0].parentOrder)!!
                            data += currentOrder.tableDescription + ", "
                        }
                        return data + "${cxt.getString(R.string.totalquantity)}: ${totalItems.toInt()}"
                    } else {
                        // showFull returns only the table count and drops the item lines and the
                        // total built above.
                        if(showFull)
                            return "${tables.size} ${cxt.getString(R.string.differenttables).lowercase(Locale.getDefault())}"
                        if (!prefs.getBoolean("pref_key_simplifygrouped", true))
                            data += "${tables.size} ${cxt.getString(R.string.tables).lowercase(Locale.getDefault())}, "
                        return data + "${cxt.getString(R.string.totalquantity)}: ${totalItems.toInt()}"
                    }
                } else {
                    // Without a ViewFragment the parent orders cannot be looked up, so no table
                    // information is added.
                    var totalItems: Double = 0.0;
                    for (content in order.content!!) {
                        if (content.itemType == 3 || content.itemType == 8) {
                            data += "${content.itemDescription}: ${content.quantity.toInt()}\n"
                        } else {
                            totalItems += content.quantity
                        }
                    }
                    return data + "${cxt.getString(R.string.totalquantity)}: ${totalItems.toInt()}"
                }
            }
            return data
        }
    }

    /**
     * Builds HTML with one `<br>`-ended line per content entry and wraps each line in a colour
     * that depends on how long its order has waited compared with the preparation times.
     */
    fun getFormattedTextFrom(order: MobileKitchenOrder): String {
        var data: String = ""
        for (content in order.content!!) {
            // Item types 3 and 8 are left out of Grouped cards because GetSubtitle already lists
            // them there.
            if (content.itemType == 3 && layout == Layout.Grouped)
                continue

            if (content.itemType == 8 && layout == Layout.Grouped)
                continue

            var orderLine = ""
            var maxPreparationTime: Double = 0.0
            var totalMinutes: Int = 0

            // The longest preparation time in the whole order is the reference for the by-time
            // colouring below.
            if (layout == Layout.Default || layout == Layout.Split) {
                for (newContent in order.content!!) {
                    if (newContent.preparationTime > maxPreparationTime)
                        maxPreparationTime = newContent.preparationTime
                }

                totalMinutes = ((System.currentTimeMillis() - order.timeReceived) / 1000 / 60).toInt()
                // The short name is used when it is present; otherwise the full description is
                // shown.
                orderLine = "${content.quantity.toString(3, false)} x ${if (!content.itemShortName.isNullOrEmpty()) content.itemShortName else content.itemDescription}<br>"

                // Child items, which have a non-zero parentId, are indented by an em space.
                if(content.parentId != 0)
                    orderLine = "&emsp;" + orderLine
            } else if (layout == Layout.Grouped) {
                // Each grouped entry is traced back to its parent order, and that order's waiting
                // time, user and table are used. If the order is not found, orderLine stays empty,
                // but the colour and italic tags are still added.
                val currentOrder = viewFragment.Get(content.parentOrder)

                if (currentOrder != null) {
                    for (newContent in currentOrder.content!!) {
                        if (newContent.preparationTime > maxPreparationTime)
                            maxPreparationTime = newContent.preparationTime
                    }

                    totalMinutes = ((System.currentTimeMillis() - currentOrder.timeReceived) / 1000 / 60).toInt()
                    orderLine = "${content.quantity.toString(3, false)} x ${currentOrder.userName}"
                    if (prefShowTable)
                        orderLine += " - ${currentOrder.tableDescription}"
                    orderLine += "<br>"
                }
            }

            // Child items are italicised, in addition to the indent added in Default and Split
            // modes.
            if(content.parentId != 0)
                data += "<i>"

            // Negative quantities are always red, whatever the timing.
            if (content.quantity < 0) {
                data += "<font color='red'>$orderLine</font>"
            } else {
                // By-time mode. With max 20, item 5: at 25 minutes, 25 ≥ 20+5 gives orange; at 15
                // minutes, 20−5−15 = 0 gives green; at 10 minutes the line is plain.
                if (prefPrepareProductsByTime) {
                    if (maxPreparationTime > 0) {
                        if (totalMinutes >= maxPreparationTime + content.preparationTime) {
                            data += "<font color='#ff8d00'>$orderLine</font>"
                        } else if (maxPreparationTime - content.preparationTime - totalMinutes <= 0) {
                            data += "<font color='green'>$orderLine</font>"
                        } else {
                            data += "$orderLine"
                        }
                    } else {
                        data += "$orderLine"
                    }
                } else {
                    // Default colouring with a preparation time of 10: 20 or more minutes is
                    // orange, 10 to 19 is yellow and under 10 is plain. A preparation time of 0 is
                    // always plain.
                    if (content.preparationTime != 0.0 && totalMinutes >= 2 * content.preparationTime) {
                        data += "<font color='#ff8d00'>$orderLine</font>"
                    } else if (content.preparationTime == 0.0 || totalMinutes < content.preparationTime) {
                        data += "$orderLine"
                    } else {
                        data += "<font color='yellow'>$orderLine</font>"
                    }
                }
            }

            if(content.parentId != 0)
                data += "</i>"
        }

        return data
    }

    /**
     * The count must come from the same list that onBindViewHolder indexes.
     */
    override fun getItemCount(): Int {
        return visibleOrders.size
    }
}
