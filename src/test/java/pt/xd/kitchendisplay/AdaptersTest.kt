/*
 * Checks three list adapters under Robolectric with a shared StartScreen: the order card's timer
 * across detach and attach, the order dialog's rows when one holder is bound to several lines, and
 * the side list's grouping of lines by name and parent. Lines are built with line(), which ties a
 * child to its menu through parentId.
 */
package pt.xd.kitchendisplay

import android.preference.PreferenceManager
import android.widget.LinearLayout
import android.widget.TextView
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.xd.kitchendisplay.dashboardviews.adapters.ListGroupedOrderAdapter
import pt.xd.kitchendisplay.dialogs.adapters.OrderAdapter
import pt.xd.kitchendisplay.dialogs.adapters.OrderContentAdapter
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/** The cards' timers and the rows of the order dialog and of the side list, as their holders are reused */
@RunWith(RobolectricTestRunner::class)
class AdaptersTest {
    private val screen = StartScreen()

    private fun line(order: Int, id: Int, name: String, quantity: Double = 1.0, parent: Int = 0) = MobileKitchenOrderContent().apply {
        parentOrder = order; this.id = id; parentId = parent; guid = "$order-$name"; itemShortName = name; itemKeyId = name; this.quantity = quantity
    }

    @Test
    fun cardTimerShowsTheElapsedTimeAndKeepsRunningWhenTheCardComesBack() {
        val zone = TimeZone.getDefault()
        // The order is received under a non-default zone, restored in finally, and the card is
        // expected to read 00:00, so the elapsed time must not take in the zone's offset.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            screen.receive(1, "soup")
        } finally {
            TimeZone.setDefault(zone)
        }
        val holder = screen.list().findViewHolderForAdapterPosition(0) as OrderAdapter.ViewHolder
        assertEquals("00:00", holder.timerText.text.toString())

        // scrolled just off screen and back: the holder is reattached from the cache, not bound again
        val adapter = screen.list().adapter as OrderAdapter
        adapter.onViewDetachedFromWindow(holder)
        adapter.onViewAttachedToWindow(holder)
        // Clearing the text and letting the looper run after real time passes shows whether the
        // timer still rewrites it after the detach and attach.
        holder.timerText.text = ""
        Thread.sleep(2800)
        screen.idle()
        assertEquals("00:00", holder.timerText.text.toString())
    }

    @Test
    fun reusedDialogRowsKeepTheirOwnColourAndCheck() {
        PreferenceManager.getDefaultSharedPreferences(screen.app).edit().putBoolean("pref_key_checkallchildren", true).commit()
        val lines = arrayListOf(line(1, 1, "menu"), line(1, 2, "fries", parent = 1), line(1, 3, "void", -1.0), line(1, 4, "cake"))
        val adapter = OrderContentAdapter(screen.activity, lines)
        val parent = LinearLayout(screen.activity)
        val reused = adapter.onCreateViewHolder(parent, 0)
        val plainColour = reused.checkBox.currentTextColor
        // One holder bound to the fries child, then the void line with quantity -1, then the plain
        // cake must end with the colour it had when created.
        adapter.onBindViewHolder(reused, 1)
        adapter.onBindViewHolder(reused, 2)
        adapter.onBindViewHolder(reused, 3)
        assertEquals(plainColour, reused.checkBox.currentTextColor)

        // checking the menu checks its fries, no longer shown by the reused row
        val menu = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(menu, 0)
        menu.checkBox.isPressed = true
        menu.checkBox.performClick()
        // Index 1 is the fries line; it is checked because pref_key_checkallchildren is on, while
        // the reused holder, last bound to cake, stays unchecked.
        assertEquals(true, adapter.controlList[1])
        assertFalse(reused.checkBox.isChecked)
    }

    @Test
    fun sideListKeepsAPlainItemApartFromAMenuOfTheSameName() {
        val withFries = MobileKitchenOrder().apply { orderId = 1; content = arrayListOf(line(1, 1, "M"), line(1, 2, "F", parent = 1)) }
        val plain = MobileKitchenOrder().apply { orderId = 2; content = arrayListOf(line(2, 1, "M")) }
        val adapter = ListGroupedOrderAdapter(arrayListOf(withFries, plain))
        val rows = (0 until adapter.itemCount).map { position ->
            adapter.onCreateViewHolder(LinearLayout(screen.activity), 0).also { adapter.onBindViewHolder(it, position) }
                .itemView.findViewById<TextView>(R.id.text).text.toString()
        }
        // The plain M of order 2 gets its own row instead of being added to the M that carries F.
        assertEquals(listOf("1 x M", "1 x F", "1 x M"), rows)
    }
}
