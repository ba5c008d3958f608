package pt.xd.kitchendisplay

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.xd.xdmapi.entities.MobileKitchenOrder

/** The rules the start screen applies to each order it receives (the screen of StartActivityTest) */
@RunWith(RobolectricTestRunner::class)
class StartRulesTest {
    private val screen = StartScreen()

    @Test
    fun linesAlreadyShownOrArchivedAreDropped() {
        screen.receive(1, "a", "b")
        screen.receive(1, "a", "c")
        assertEquals(listOf("1 x a, 1 x b", "1 x c"), screen.cards())
        screen.longPress(0)
        screen.receive(1, "b", "c", "d")
        screen.receive(1, "a")
        assertEquals(listOf("1 x c", "1 x d"), screen.cards())
    }

    @Test
    fun completedStatusRemovesTheLines() {
        screen.receive(1, "a", "b")
        screen.receive(2, "c") { quantity = 2.0 }
        screen.receive(1, "a", status = MobileKitchenOrder.Status.completed)
        // another quantity than the shown one leaves the line; a negative one takes it off the line
        screen.receive(2, "c", status = MobileKitchenOrder.Status.completed) { quantity = 3.0 }
        assertEquals(listOf("1 x b", "2 x c"), screen.cards())
        screen.receive(2, "c", status = MobileKitchenOrder.Status.completed) { quantity = -1.0 }
        assertEquals(listOf("1 x b", "1 x c"), screen.cards())
    }

    @Test
    fun voidedOrdersComeFirstWhenThePreferenceIsOn() {
        screen.receive(1, "a")
        screen.receive(2, "b") { quantity = -1.0 }
        screen.pref("pref_key_voidpriority")
        screen.receive(3, "c") { quantity = -1.0 }
        screen.receive(4, "d")
        assertEquals(listOf("-1 x c", "1 x a", "-1 x b", "1 x d"), screen.cards())
    }

    @Test
    fun linesAreSortedByPreparationTimeWhenThePreferenceIsOn() {
        val times = mapOf("a" to 5.0, "b" to 2.0, "c" to 5.0)
        screen.receive(1, "a", "b", "c") { preparationTime = times[itemDescription]!! }
        screen.pref("pref_key_orderbypreparationtime")
        screen.receive(2, "a", "b", "c") { preparationTime = times[itemDescription]!! }
        assertEquals(listOf("1 x a, 1 x b, 1 x c", "1 x b, 1 x a, 1 x c"), screen.cards())
    }

    // Extensions.cloneManually rebuilds the grouped card: the remaining lines keep their order
    @Test
    fun groupedCardKeepsItsLineOrderAfterALineIsCompleted() {
        screen.pref("pref_key_shouldgroup")
        screen.recreate()
        screen.receive(1, "a", "b", "c")
        screen.receive(1, "b", status = MobileKitchenOrder.Status.completed)
        assertEquals(listOf("1 x a, 1 x c"), screen.cards())
    }
}
