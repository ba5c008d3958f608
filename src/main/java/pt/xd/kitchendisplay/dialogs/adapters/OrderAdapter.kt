/*
 * Binds kitchen orders to cards in a RecyclerView grid, using one of three layouts chosen by the
 * layout constant. onBindViewHolder takes the order at a position in visibleOrders. It fills the
 * title and subtitle through the Header helpers, builds the item lines as HTML in
 * getFormattedTextFrom, and shows the elapsed time from getTimerString. Each holder owns a Timer
 * that rewrites the elapsed time and the line colors every 2.5 seconds on the UI thread; the timer
 * is cancelled on rebind and on recycle. A click opens OrderDialog for the order, and a long click
 * passes the position to the ViewFragment to remove or restore it.
 */
package pt.xd.kitchendisplay.dialogs.adapters

import android.annotation.SuppressLint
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.dashboardviews.ViewFragment
import pt.xd.kitchendisplay.dialogs.OrderDialog
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.utils.round
import pt.xd.xdmapi.utils.toString

/**
 * receivedOrders is read only by the click handler, in Default layout with grouping on, and it is
 * indexed by the same adapter position as visibleOrders, so the two lists must line up for those
 * positions; layout holds one of the Layout constants.
 */
class OrderAdapter(private val receivedOrders: ArrayList<MobileKitchenOrder>, //Full list
                   private val visibleOrders: ArrayList<MobileKitchenOrder>, //List to be displayed
                   private val act: Activity, private val viewFragment: ViewFragment, private val layout: Int
) : RecyclerView.Adapter<OrderAdapter.ViewHolder>() {

    /**
     * Highest position that has already played the fade-in. Starting at -1 lets position 0 animate
     * on its first bind, and rows that come back into view at lower positions don't animate again.
     */
    private var lastPosition = -1
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(act)

    /**
     * Stops the refresh once the row is recycled; binding again starts a new timer. A row that
     * only scrolls off and back is reattached without a new bind, so its timer keeps running.
     */
    override fun onViewRecycled(holder: ViewHolder) {
        if (holder.timer != null) {
            holder.timer!!.cancel()
        }
        super.onViewRecycled(holder)
    }

    /**
     * Read once when the adapter is created, so a preference changed while this adapter lives
     * doesn't affect the rows it binds; the Header helpers read the same keys again on every call.
     */
    private val prefShowEmployee = prefs.getBoolean("pref_key_showemployee", true)
    private val prefSimplifyGrouped = prefs.getBoolean("pref_key_simplifygrouped", true)
    private val prefShowTimer = prefs.getBoolean("pref_key_showtimer", true)
    private val prefShowTable = prefs.getBoolean("pref_key_showtable", true)
    private val prefShowOrderNumber = prefs.getBoolean("pref_key_showordernumber", true)
    private val prefPrepareProductsByTime = prefs.getBoolean("pref_key_prepareproductsbytime", false)
    private val prefShouldGroup = prefs.getBoolean("pref_key_shouldgroup", false)

    /**
     * Holds the card's views, looked up once per inflated row, plus the refresh Timer for
     * whichever order is currently bound to the row.
     */
    @SuppressLint("CutPasteId")
    class ViewHolder(var linearLayout: LinearLayout) : RecyclerView.ViewHolder(linearLayout) {
        var cardView: CardView = linearLayout.findViewById(R.id.card_view)
        var tableText: TextView = linearLayout.findViewById(R.id.table_text)
        var employeeText: TextView = linearLayout.findViewById(R.id.employee_text)
        var orderText: TextView = linearLayout.findViewById(R.id.order_text)
        var timerText : TextView = linearLayout.findViewById(R.id.timer_text)
        var orderNumberText : TextView = linearLayout.findViewById(R.id.order_number_text)
        // Null until the first bind; every later bind cancels the old timer and replaces it, so
        // one row never runs two refreshes.
        var timer : Timer? = null
    }

    /**
     * Values for the layout argument; any other value gives empty header strings and empty item
     * text.
     */
    object Layout {
        const val Default = 0
        const val Grouped = 1
        const val Split = 2
    }

    object Header {

        /**
         * Default and Split show the table description, or an empty string when the table
         * preference is off, which makes the bind hide the title view. Every other layout uses the
         * first line's item description, so the order must have at least one content line with a
         * description or the !! throws.
         */
        fun getTitle(cxt: Context, layout: Int, order: MobileKitchenOrder): String {
            val prefs = PreferenceManager.getDefaultSharedPreferences(cxt)

            return when (layout) {
                Layout.Default, Layout.Split -> if (prefs.getBoolean("pref_key_showtable", true)) {
                    order.tableDescription
                } else {
                    ""
                }

                else -> {
                    order.content!![0].itemDescription!!
                }
            }
        }

        fun getSubSubtitle(cxt: Context, layout: Int, order: MobileKitchenOrder): String {
            return when (layout) {
                Layout.Default, Layout.Split -> cxt.getString(R.string.ordernumber) + " " + order.orderId
                Layout.Grouped -> ""
                else -> ""
            }
        }

        /**
         * Default and Split give the user id and name. Grouped lists item types 3 and 8 one per
         * line with their quantity and sums all other lines into a total, cut to a whole number by
         * toInt. Example: lines of 2 and 1.5 on tables 4 and 7, with showFull false and simplify
         * off, give the table count 2 and then the total 3.
         */
        @SuppressLint("StringFormatInvalid")
        fun getSubtitle(cxt: Context, layout: Int, order: MobileKitchenOrder, viewFragment: ViewFragment?, showFull: Boolean): String {
            val prefs = PreferenceManager.getDefaultSharedPreferences(cxt)
            var s = ""

            return when (layout) {
                Layout.Default, Layout.Split -> {
                    order.userId.toString() + " - " + order.userName
                }

                Layout.Grouped -> {
                    // Without a fragment the parent orders can't be looked up, so only the type 3
                    // and 8 list and the total are returned.
                    if (viewFragment == null) {
                        var totalQuantity = 0.0
                        for (line in order.content!!) {
                            if (line.itemType == 3 || line.itemType == 8) {
                                s += line.itemDescription + ": " + line.quantity.toInt() + "\n"
                            } else {
                                totalQuantity += line.quantity
                            }
                        }

                        s + cxt.getString(R.string.totalquantity) + ": " + totalQuantity.toInt()
                    } else {
                        val listOfTables = ArrayList<Int>()

                        for (line in order.content!!) {
                            // Every line's parentOrder must resolve, because the !! below throws
                            // on a missing parent; this local order hides the grouped order inside
                            // the loop.
                            val order = viewFragment[line.parentOrder]
                            var found = false
                            // The linear scan keeps listOfTables free of duplicate table numbers,
                            // so its size is the count of distinct tables.
                            for (i in listOfTables) {
                                if (i == order!!.tableNumber) {
                                    found = true
                                }
                            }
                            if (!found) {
                                listOfTables.add(order!!.tableNumber)
                            }
                        }

                        var totalQuantity = 0.0

                        for (line in order.content!!) {
                            if (line.itemType == 3 || line.itemType == 8) {
                                s += line.itemDescription + ": " + line.quantity.toInt() + "\n"
                            } else {
                                totalQuantity += line.quantity
                            }
                        }

                        if (listOfTables.size == 1) {
                            if (!prefs.getBoolean("pref_key_simplifygrouped", true)) {
                                s + viewFragment[order.content!![0].parentOrder]!!.tableDescription + ", " + cxt.getString(R.string.totalquantity) + ": " + totalQuantity.toInt()
                            } else {
                                s + cxt.getString(R.string.totalquantity) + ": " + totalQuantity.toInt()
                            }
                        } else {
                            // showFull returns only the count of different tables and drops both
                            // the listed type 3 and 8 lines and the total.
                            if (showFull) {
                                listOfTables.size.toString() + " " + cxt.getString(R.string.differenttables).lowercase()
                            } else {
                                if (!prefs.getBoolean("pref_key_simplifygrouped", true)) {
                                    s + listOfTables.size.toString() + " " + cxt.getString(R.string.tables).lowercase() + ", " + cxt.getString(R.string.totalquantity) + ": " + totalQuantity.toInt()
                                } else {
                                    s + cxt.getString(R.string.totalquantity) + ": " + totalQuantity.toInt()
                                }
                            }
                        }
                    }
                }

                else -> {
                    ""
                }
            }
        }
    }

    /**
     * Every row inflates the same item layout whatever the viewType, and the layout's root must be
     * a LinearLayout or the cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val linearLayout: LinearLayout = LayoutInflater.from(parent.context).inflate(R.layout.orders_griditems, parent, false) as LinearLayout
        return ViewHolder(linearLayout)
    }

    // replace the contents of the view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = visibleOrders[position]
        // An empty title hides the view so the card shows no blank line.
        val title = Header.getTitle(act, layout, order)

        if (title.isEmpty()) {
            holder.tableText.visibility = View.GONE
        } else {
            holder.tableText.text = title
            holder.tableText.visibility = View.VISIBLE
        }

        val subtitle = Header.getSubtitle(act, layout, order, viewFragment, false)
        if (prefShowEmployee) {
            if (subtitle.isEmpty()) {
                holder.employeeText.visibility = View.GONE
            } else {
                holder.employeeText.text = subtitle
                holder.employeeText.visibility = View.VISIBLE
            }
        } else {
            holder.employeeText.visibility = View.GONE
        }

        if (prefShowOrderNumber && layout != Layout.Grouped) {
            holder.orderNumberText.text = act.getString(R.string.order_number, order.orderId)
        } else {
            holder.orderNumberText.visibility = View.GONE
        }

        // Stops the timer left over from the order that was last bound to this reused holder, so
        // it stops writing that order's text into this row.
        if (holder.timer != null) {
            holder.timer!!.cancel()
        }

        // The TimerTask runs on the timer's own thread, so its body posts to the UI thread before
        // it touches any view.
        holder.timer = Timer(false)

        // The first run and the period are both 2500 ms. The task captures this bind's order and
        // holder, which is why it must be replaced whenever the holder is bound again.
        holder.timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                act.runOnUiThread {
                    if (layout == Layout.Default || layout == Layout.Split) {
                        holder.timerText.text = getTimerString(order.timeReceived)
                    }
                    // Simplified Grouped cards hide orderText, so there is nothing to refresh for
                    // them.
                    if (!(layout == Layout.Grouped && prefSimplifyGrouped)) {
                        holder.orderText.text = Html.fromHtml(getFormattedTextFrom(order))
                    }
                }
            }
        }, 2500, 2500)

        if (layout == Layout.Grouped) {
            holder.timerText.text = ""
        }
        if (layout == Layout.Split) {
            // Drawable alpha runs from 0 to 255, so 0.3 × 100 = 30 makes Split cards about 12%
            // opaque.
            holder.cardView.background.alpha = (0.3f * 100f).toInt()
        }

        // When the timer preference is off only the view is hidden; the periodic task still writes
        // to it in Default and Split.
        if (!prefShowTimer) {
            holder.timerText.visibility = View.GONE
        } else if (layout == Layout.Default || layout == Layout.Split) {
            holder.timerText.text = getTimerString(order.timeReceived)
        }

        // adapterPosition is read when the click happens, not captured at bind time, so the
        // current order is used even after items move. Split cards open no dialog.
        holder.linearLayout.setOnClickListener { _ ->
            if (layout != Layout.Split) {
                val intent = Intent(act, OrderDialog::class.java)

                if (layout == Layout.Default && prefShouldGroup) {
                    intent.putExtra(OrderDialog.PARAMETER_ORDER, receivedOrders[holder.adapterPosition])
                } else {
                    intent.putExtra(OrderDialog.PARAMETER_ORDER, visibleOrders[holder.adapterPosition])
                }

                intent.putExtra(OrderDialog.PARAMETER_LAYOUTID, layout)
                // The dialog's result comes back to the activity under OrderDialog.REQUEST_CODE.
                act.startActivityForResult(intent, OrderDialog.REQUEST_CODE)
            }
        }

        // A long press removes the card through the ViewFragment in the other layouts and restores
        // it in Split. Returning true consumes the event, so no click follows.
        holder.linearLayout.setOnLongClickListener { _ ->
            if (layout != Layout.Split) {
                viewFragment.remove(holder.adapterPosition)
            } else {
                viewFragment.restore(holder.adapterPosition)
            }
            true
        }

        // Simplified Grouped cards show only the subtitle, drawn in orderText's default color.
        if (layout == Layout.Grouped && prefSimplifyGrouped) {
            holder.orderText.visibility = View.GONE
            holder.employeeText.setTextColor(holder.orderText.textColors.defaultColor)
        } else {
            holder.orderText.text = Html.fromHtml(getFormattedTextFrom(order))
        }

        setAnimation(holder.itemView, position)
    }

    override fun getItemCount(): Int {
        return visibleOrders.size
    }

    /**
     * Builds one HTML fragment with a br-terminated entry per content line, colored by how long
     * the order has waited compared with the preparation times, for Html.fromHtml. In Grouped,
     * type 3 and 8 lines are skipped because the subtitle already lists them. Each remaining line
     * shows its parent order's user and table, and a line whose parent isn't found in the
     * ViewFragment adds nothing.
     */
    private fun getFormattedTextFrom(order: MobileKitchenOrder): String {
        var finalString = ""

        for (line in order.content!!) {
            var skipNullQuantity = false

            if ((line.itemType == 8 || line.itemType == 3) && layout == Layout.Grouped) {
                skipNullQuantity = true
            }

            if (!skipNullQuantity) {
                var text: String
                var minutesWaiting = 0
                var maxPreparationTime = 0.0
                when (layout) {
                    Layout.Default, Layout.Split -> {
                        // maxPreparationTime is the largest preparation time among the order's
                        // lines; it is computed again for each line.
                        for (otherLine in order.content!!) {
                            if (otherLine.preparationTime > maxPreparationTime) {
                                maxPreparationTime = otherLine.preparationTime
                            }
                        }

                        // Uses the short name when it is present and the description otherwise.
                        // minutesWaiting is whole minutes since timeReceived, so 150000 ms gives
                        // 2.
                        var itemDisplayName: String?

                        minutesWaiting = (System.currentTimeMillis() - order.timeReceived).toInt() / 1000 / 60

                        if (line.itemShortName.isNullOrEmpty()) {
                            itemDisplayName = line.itemDescription
                        } else {
                            itemDisplayName = line.itemShortName
                        }

                        text = line.quantity.toString(3, false) + " x " + itemDisplayName + "<br>"

                        // Child lines, those whose parentId isn't 0, are indented with an em
                        // space.
                        if (line.parentId != 0) {
                            text = "&emsp;$text"
                        }
                    }

                    Layout.Grouped -> {
                        text = ""
                        // The wait and the maximum preparation time come from the parent order,
                        // not from the grouped entry.
                        val parentOrder = viewFragment[line.parentOrder]
                        if (parentOrder != null) {
                            minutesWaiting =
                                (System.currentTimeMillis() - parentOrder.timeReceived).toInt() / 1000 / 60
                            for (otherLine in parentOrder.content!!) {
                                if (otherLine.preparationTime > maxPreparationTime) {
                                    maxPreparationTime = otherLine.preparationTime
                                }
                            }

                            text += line.quantity.toString(3, false) + " x " + parentOrder.userName
                            if (prefShowTable) {
                                text += " - " + parentOrder.tableDescription
                            }
                            text += "<br>"
                        }
                    }

                    else -> {
                        text = ""
                    }
                }

                // Child lines are wrapped in italics outside any color tag.
                if (line.parentId != 0) {
                    finalString += "<i>"
                }
                // A negative quantity is always red, before either timing rule is checked.
                if (line.quantity < 0) {
                    finalString += "<font color='red'>$text</font>"
                } else if (prefPrepareProductsByTime) {
                    // Example with a maximum of 10 and a line time of 4: a wait of 14 minutes or
                    // more is orange, 6 to 13 is green because 10 − 4 − 6 ≤ 0, and under 6 gets no
                    // color. An order with no preparation times stays uncolored.
                    if (maxPreparationTime > 0) {
                        if (minutesWaiting >= (maxPreparationTime + line.preparationTime))
                            text = "<font color='#ff8d00'>$text</font>" // Nearly late
                        else if (maxPreparationTime - line.preparationTime - minutesWaiting.toDouble() <= 0) text =
                            "<font color='green'>$text</font>" // OK
                    }
                    finalString += text
                } else {
                    // Each line is judged on its own time here. With a preparation time of 5, a
                    // wait of 5 to 9 minutes is yellow and 10 or more is orange, and a time of 0
                    // is never colored.
                    if (line.preparationTime != 0.0 && line.preparationTime * 2 <= minutesWaiting) {
                        text = "<font color='#ff8d00'>$text</font>" // Late
                    } else if (line.preparationTime != 0.0 && line.preparationTime <= minutesWaiting) {
                        text = "<font color='yellow'>$text</font>" // Nearly late
                    }
                    finalString += text
                }
                if (line.parentId != 0) {
                    finalString += "</i>"
                }
            }
        }

        return finalString
    }

    // ---- ANIMATIONS ----

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(act, android.R.anim.fade_in)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    // ---- TIMER ----

    @SuppressLint("DefaultLocale")
    private fun getTimerString(orderTimeReceived: Long): String {

        // The elapsed duration is held in a Date, and toLong cuts the value to a multiple of 10000
        // ms, so the display moves in 10-second steps.
        val date = Date(System.currentTimeMillis() - orderTimeReceived)
        date.time = round(date.time / 10000.0, 1).toLong() * 10000

        when {
            // Two days or more shows a day count, capped at "+30" past 30 days; exactly one whole
            // day uses the singular string.
            date.time / (60 * 60 * 1000 * 24) > 1 -> {
                return if (date.time / (60 * 60 * 1000 * 24) > 30) {
                    act.getString(R.string.xdays, "+30")
                } else {
                    act.getString(
                        R.string.xdays, (date.time / (60 * 60 * 1000 * 24)).toString()
                    )
                }
            }

            date.time / (60 * 60 * 1000 * 24) == 1L -> {
                return act.getString(R.string.xday, (date.time / (60 * 60 * 1000 * 24)).toString())
            }

            // Three hours or more shows whole hours only. One to three hours shows hh:mm:ss, so
            // 4530000 ms gives 01:15:30.
            date.time / (60 * 60 * 1000) >= 3 -> {
                return act.getString(R.string.xhours, (date.time / (60 * 60 * 1000)).toString())
            }

            date.time / (60 * 60 * 1000) >= 1 -> {
                return String.format(
                    "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(date.time),
                    TimeUnit.MILLISECONDS.toMinutes(date.time) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(date.time)
                    ), TimeUnit.MILLISECONDS.toSeconds(date.time) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(date.time)
                    )
                )
            }
            else -> {
                // Under an hour the duration is formatted as a UTC clock, so no time zone offset
                // is added; 150000 ms shows 02:30.
                return SimpleDateFormat("mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
            }
        }
    }
}
