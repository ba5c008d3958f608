/*
 * Drives the start screen as a user would through StartScreen, which builds StartActivity, hands
 * it orders by the same broadcast the sync service sends, and reads cards back from measured
 * lists. The tests cover the view chosen in the drawer, cards shown, completed in the order
 * dialog, bumped by long press and cleared, the printers choice in the drawer header, and orders
 * kept across a restart. Every helper that changes the screen idles the main looper afterwards, so
 * checks see the result.
 */
package pt.xd.kitchendisplay

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.preference.PreferenceManager
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import pt.xd.kitchendisplay.dashboardviews.DefaultViewFragment
import pt.xd.kitchendisplay.dashboardviews.GroupedItemsViewFragment
import pt.xd.kitchendisplay.dashboardviews.SplitViewFragment
import pt.xd.kitchendisplay.dialogs.OrderDialog
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.network.DataSyncReceiver
import pt.xd.xdmapi.networkmessages.SyncMessage

/** The start screen as a user runs it, with the orders handed over the way the sync service does */
class StartScreen {
    val app = RuntimeEnvironment.getApplication()
    /**
     * var so a test can put a new controller here after destroying the old one, as a restart does.
     */
    var controller: ActivityController<StartActivity> = Robolectric.buildActivity(StartActivity::class.java).setup()
    val activity: StartActivity get() = controller.get()

    /**
     * Runs the tasks due within 50 ms of looper time, enough for posted work and short delays.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Only turns a boolean preference on; commit writes it before the next screen reads it.
     */
    fun pref(key: String) = PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit()

    fun drawer(id: Int) {
        activity.onNavigationItemSelected(activity.findViewById<NavigationView>(R.id.navigationView).menu.findItem(id))
        idle()
    }

    // The POS's order (lines named [lines], guid "<orderId>-<name>", printer 1, quantity 1 unless
    // [line] changes them) parsed from its wire form and broadcast as the sync service does
    fun receive(id: Int, vararg lines: String, status: Int = 0, line: MobileKitchenOrderContent.() -> Unit = {}) {
        val order = MobileKitchenOrder()
        order.orderId = id
        order.status = status
        order.content = lines.mapIndexedTo(ArrayList()) { i, name ->
            MobileKitchenOrderContent().apply {
                // Line ids start at 1, and line() runs after the defaults so it can change any of
                // them.
                this.id = i + 1; parentOrder = id; guid = "$id-$name"; quantity = 1.0; itemDescription = name; printer = 1
                line()
            }
        }
        val message = SyncMessage(Base64.encodeToString(Gson().toJson(order).toByteArray(), Base64.DEFAULT))
        message.setOperation(SyncMessage.Grammar.OPERATION_CREATE)
        message.setObjectType(MobileKitchenOrder::class.java)
        // The message is made deliverable and parsed back, so the order reaches the screen through
        // its wire form rather than as the object built here.
        val parsed = SyncMessage.parse(message.makeDeliverable().prepMessage)
        // The parsed message rides as the SyncMessage extra of a messageReceived intent.
        app.sendBroadcast(Intent(DataSyncReceiver.messageReceived).putExtra("SyncMessage", parsed))
        idle()
    }

    fun list(id: Int = R.id.recyclerView): RecyclerView = activity.findViewById<RecyclerView>(id).apply {
        // A fixed 1000 by 5000 exact size with a layout pass makes the RecyclerView create child
        // views for its items, which getChildAt then returns.
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 5000)
    }

    // The lines shown on each card, e.g. ["1 x a, 1 x b", "1 x c"]
    fun cards(id: Int = R.id.recyclerView): List<String> = list(id).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.order_text).text.trim().split("\n").joinToString() }
    }

    fun longPress(position: Int, id: Int = R.id.recyclerView) {
        list(id).getChildAt(position).performLongClick()
        idle()
    }

    fun recreate() {
        // Rebuilds the activity as a configuration change does; saved state and preferences carry
        // over.
        controller.recreate()
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {

    @Test
    fun viewsChosenFromTheDrawerAreRemembered() {
        val screen = StartScreen()
        val views = mapOf(R.id.view_groupitems to GroupedItemsViewFragment::class.java,
            R.id.view_showcompleted to SplitViewFragment::class.java, R.id.view_default to DefaultViewFragment::class.java)
        // Each drawer choice must survive recreation, both as the fragment in R.id.fragment and as
        // the checked menu item.
        for ((item, fragment) in views) {
            screen.drawer(item)
            screen.recreate()
            assertEquals(fragment, screen.activity.supportFragmentManager.findFragmentById(R.id.fragment)!!::class.java)
            assertEquals(true, screen.activity.findViewById<NavigationView>(R.id.navigationView).menu.findItem(item).isChecked)
        }
    }

    @Test
    fun receivedOrderIsShownAsACard() {
        val screen = StartScreen()
        screen.receive(1, "soup", "fish")
        assertEquals(listOf("1 x soup, 1 x fish"), screen.cards())
        assertEquals(View.GONE, screen.activity.findViewById<View>(R.id.infoTextContainer).visibility)
    }

    @Test
    fun tapOpensTheOrderAndCompleteSelectedRemovesThoseLines() {
        val screen = StartScreen()
        screen.receive(1, "soup", "fish", "cake")
        screen.list().getChildAt(0).performClick()
        // The tap opens OrderDialog for a result; its intent is taken from the shadow to build the
        // dialog by hand.
        val started = shadowOf(screen.activity).nextStartedActivityForResult
        assertEquals(OrderDialog::class.java.name, started.intent.component!!.className)

        // Extras cross to another activity as a copy (Robolectric hands over the same objects)
        val copy = Parcel.obtain().run { started.intent.writeToParcel(this, 0); setDataPosition(0); Intent.CREATOR.createFromParcel(this) }
        val dialog = Robolectric.buildActivity(OrderDialog::class.java, copy).setup().get()
        val lines = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows 0 and 2 are soup and cake; each is set pressed before its click, as in a real tap.
        for (i in listOf(0, 2)) lines.getChildAt(i).findViewById<CheckBox>(R.id.checkBox).apply { isPressed = true; performClick() }
        dialog.findViewById<View>(R.id.button3).performClick()
        // Delivering the dialog's result to the start screen is what removes the completed lines
        // from the card.
        shadowOf(screen.activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(dialog).resultIntent)
        screen.idle()
        assertEquals(listOf("1 x fish"), screen.cards())
    }

    @Test
    fun longPressBumpsACard() {
        val screen = StartScreen()
        screen.receive(1, "soup")
        screen.receive(2, "fish")
        // The first card is order 1, so soup is bumped and fish is left.
        screen.longPress(0)
        assertEquals(listOf("1 x fish"), screen.cards())
        // archived: the split view shows it beside the orders still to do
        screen.drawer(R.id.view_showcompleted)
        assertEquals(listOf("1 x fish") to listOf("1 x soup"), screen.cards() to screen.cards(R.id.recyclerView2))
    }

    @Test
    fun splitViewBumpsAndRestoresOnLongPress() {
        val screen = StartScreen()
        screen.drawer(R.id.view_showcompleted)
        screen.receive(1, "soup")
        // Long press moves a card from the first list to the second, and a long press in the
        // second brings it back.
        screen.longPress(0)
        assertEquals(listOf<String>() to listOf("1 x soup"), screen.cards() to screen.cards(R.id.recyclerView2))
        screen.longPress(0, R.id.recyclerView2)
        assertEquals(listOf("1 x soup") to listOf<String>(), screen.cards() to screen.cards(R.id.recyclerView2))
    }

    @Test
    fun clearEmptiesTheScreen() {
        val screen = StartScreen()
        screen.receive(1, "soup")
        screen.receive(2, "fish")
        // The toolbar's clear action is run through the menu, then the empty screen shows its info
        // text again.
        screen.activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.clear, 0)
        screen.idle()
        assertEquals(listOf<String>(), screen.cards())
        assertEquals(View.VISIBLE, screen.activity.findViewById<View>(R.id.infoTextContainer).visibility)
    }

    @Test
    fun printersDialogSavesItsChoiceAndTheHeaderShowsIt() {
        val screen = StartScreen()
        screen.drawer(R.id.nav_manageprinters)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val boxes = dialog.findViewById<LinearLayout>(R.id.root)!!
        // The printer boxes are the last 20 children of the root; checking boxes 0 and 2 picks
        // printers 1 and 3, as the header then reads.
        for (i in 0 until 20) (boxes.getChildAt(boxes.childCount - 20 + i) as CheckBox).isChecked = i == 0 || i == 2
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen.idle()
        // Recreating builds the header again after the choice was saved, so it is read from what
        // was stored.
        screen.recreate()
        val header = screen.activity.findViewById<NavigationView>(R.id.navigationView).getHeaderView(0)
        assertEquals("Impressoras 1, 3", header.findViewById<TextView>(R.id.printersHeader).text.toString())
    }

    @Test
    fun ordersComeBackAfterARestart() {
        val screen = StartScreen()
        screen.drawer(R.id.view_showcompleted)
        screen.receive(1, "soup")
        screen.receive(2, "fish")
        screen.longPress(0)
        // With soup archived and fish to do, the activity is destroyed; after the stores below are
        // reset, only what the app persisted can bring the cards back.
        screen.controller.pause().stop().destroy()
        // the process ends: the application forgets the orders it holds
        ReflectionHelpers.setField(screen.app, "receivedOrdersStore", null)
        ReflectionHelpers.setField(screen.app, "archivedOrdersStore", null)
        screen.controller = Robolectric.buildActivity(StartActivity::class.java).setup()
        screen.idle()
        assertEquals(listOf("1 x fish") to listOf("1 x soup"), screen.cards() to screen.cards(R.id.recyclerView2))
    }
}
