/*
 * Checks, through the StartScreen helper, how the start screen treats each incoming kitchen order:
 * lines already shown or archived are dropped, completed lines are removed, grouped rows are
 * totalled, and voided orders or preparation time can reorder cards. Each test feeds orders with
 * receive, may switch a preference or drawer view, and then compares cards(). In cards(), each
 * card's lines read "quantity x description", joined by commas. A preference switched on mid-test
 * changes only the orders received after it.
 */
package pt.xd.kitchendisplay

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.xd.kitchendisplay.dialogs.OrderDialog
import pt.xd.xdmapi.entities.MobileKitchenOrder

/** The rules the start screen applies to each order it receives (the screen of StartActivityTest) */
@RunWith(RobolectricTestRunner::class)
class StartRulesTest {
    /**
     * JUnit builds a new instance for every test method, so each test starts from its own empty
     * screen.
     */
    private val screen = StartScreen()

    @Test
    fun linesAlreadyShownOrArchivedAreDropped() {
        screen.receive(1, "a", "b")
        screen.receive(1, "a", "c")
        assertEquals(listOf("1 x a, 1 x b", "1 x c"), screen.cards())
        // Archives the first card, so its lines a and b now count as archived.
        screen.longPress(0)
        // Only d is new here: b was archived by the long press and c is still on screen, so both
        // are dropped.
        screen.receive(1, "b", "c", "d")
        // a is archived, so this order adds no card and the result is still c and d.
        screen.receive(1, "a")
        assertEquals(listOf("1 x c", "1 x d"), screen.cards())
    }

    @Test
    fun completedStatusRemovesTheLines() {
        screen.receive(1, "a", "b")
        screen.receive(2, "c") { quantity = 2.0 }
        // A completion with the shown quantity of 1 takes line a off order 1's card, which leaves
        // "1 x b".
        screen.receive(1, "a", status = MobileKitchenOrder.Status.completed)
        // another quantity than the shown one leaves the line; a negative one takes it off the line
        screen.receive(2, "c", status = MobileKitchenOrder.Status.completed) { quantity = 3.0 }
        assertEquals(listOf("1 x b", "2 x c"), screen.cards())
        // The shown 2 plus the completed -1 leaves 1, so the card reads "1 x c".
        screen.receive(2, "c", status = MobileKitchenOrder.Status.completed) { quantity = -1.0 }
        assertEquals(listOf("1 x b", "1 x c"), screen.cards())
    }

    @Test
    fun groupedViewFollowsPartCompletionsAndSkipsLinesAlreadyGone() {
        screen.drawer(R.id.view_groupitems)
        // Both orders share itemKeyId "c", so the grouped view shows them as a single row with a
        // total of 2 + 2 = 4.
        screen.receive(1, "c") { quantity = 2.0; itemKeyId = "c" }
        screen.receive(2, "c") { quantity = 2.0; itemKeyId = "c" }
        screen.list().getChildAt(0).performClick()
        val started = shadowOf(screen.activity).nextStartedActivityForResult
        // the dialog holds a copy of the group as it was when it opened
        val group = Parcel.obtain().run { started.intent.writeToParcel(this, 0); setDataPosition(0); Intent.CREATOR.createFromParcel(this) }
            .getSerializableExtra(OrderDialog.PARAMETER_ORDER)
        screen.receive(2, "c", status = MobileKitchenOrder.Status.completed) { quantity = -1.0 }
        val total = screen.list().getChildAt(0).findViewById<TextView>(R.id.employee_text).text.toString()
        // Order 2's -1 completion lowers the group total from 4 to 3.
        assertEquals(screen.app.getString(R.string.totalquantity) + ": 3", total)
        // the dialog opened before the POS completed order 1 completes the group
        screen.receive(1, "c", status = MobileKitchenOrder.Status.completed) { quantity = 2.0 }
        // Hands the dialog's stale copy of the group back as if the user confirmed it; the group
        // empties even though order 1's lines were already completed by the POS.
        shadowOf(screen.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(OrderDialog.PARAMETER_ORDER, group))
        // Runs the main-looper work queued by the result before the row count is checked.
        screen.idle()
        assertEquals(0, screen.list().childCount)
    }

    @Test
    fun voidedOrdersComeFirstWhenThePreferenceIsOn() {
        screen.receive(1, "a")
        screen.receive(2, "b") { quantity = -1.0 }
        screen.pref("pref_key_voidpriority")
        screen.receive(3, "c") { quantity = -1.0 }
        screen.receive(4, "d")
        // Order 2 was voided before the preference was on, so it stays in arrival order; order 3
        // was voided afterwards and moves to the front.
        assertEquals(listOf("-1 x c", "1 x a", "-1 x b", "1 x d"), screen.cards())
    }

    @Test
    fun linesAreSortedByPreparationTimeWhenThePreferenceIsOn() {
        val times = mapOf("a" to 5.0, "b" to 2.0, "c" to 5.0)
        screen.receive(1, "a", "b", "c") { preparationTime = times[itemDescription]!! }
        screen.pref("pref_key_orderbypreparationtime")
        screen.receive(2, "a", "b", "c") { preparationTime = times[itemDescription]!! }
        // With times a=5, b=2 and c=5, order 1 keeps its received order, while order 2 sorts to
        // b(2), a(5), c(5); a and c tie and keep their received order.
        assertEquals(listOf("1 x a, 1 x b, 1 x c", "1 x b, 1 x a, 1 x c"), screen.cards())
    }

    // Extensions.cloneManually rebuilds the grouped card: the remaining lines keep their order
    @Test
    fun groupedCardKeepsItsLineOrderAfterALineIsCompleted() {
        screen.pref("pref_key_shouldgroup")
        // Recreates the screen so that it reads the grouping preference that was just set.
        screen.recreate()
        screen.receive(1, "a", "b", "c")
        screen.receive(1, "b", status = MobileKitchenOrder.Status.completed)
        assertEquals(listOf("1 x a, 1 x c"), screen.cards())
    }
}
