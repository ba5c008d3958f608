/*
 * Checks that long-pressing an order card, or an item line in the order dialog, sends the right
 * messages to a fake POS over loopback. setUp points Wi-Fi at loopback and starts a SyncService
 * before each test; tearDown destroys the service and closes the fake POS. Each test pairs the
 * POS, shows an order built by order(), performs the gesture, and then reads raw messages from
 * pos.next(). Those messages are decoded with SyncMessage, Gson and Base64 before their fields are
 * asserted.
 */
package pt.xd.kitchendisplay.utils

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import pt.xd.kitchendisplay.FakePos
import pt.xd.kitchendisplay.LoopbackHost
import pt.xd.kitchendisplay.R
import pt.xd.kitchendisplay.StartActivity
import pt.xd.kitchendisplay.dashboardviews.DefaultViewFragment
import pt.xd.kitchendisplay.dialogs.OrderDialog
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.xdmapi.entities.MobileItem
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.networkmessages.SyncMessage
import pt.xd.xdmapi.networkutils.NetworkMessageUtils

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val pos = FakePos()
    private lateinit var service: ServiceController<SyncService>

    @Before
    fun setUp() {
        LoopbackHost.wifiOnLoopback()
        service = LoopbackHost.syncService()
    }

    @After
    fun tearDown() {
        service.destroy()
        pos.close()
    }

    /**
     * Builds an order with lines numbered 1..lines, each with quantity 1 and printer 1. For
     * example, order(7, 2) has guids g7-1 and g7-2 and keys K1 and K2, which is what the
     * assertions look for.
     */
    private fun order(id: Int, lines: Int) = MobileKitchenOrder().apply {
        orderId = id
        content = ArrayList((1..lines).map { n ->
            MobileKitchenOrderContent().apply {
                this.id = n; parentOrder = id; guid = "g$id-$n"; quantity = 1.0; printer = 1
                itemDescription = "Soup $n"; itemKeyId = "K$n"
            }
        })
    }

    /**
     * Runs the tasks posted to the main looper, so view and handler work has finished before the
     * next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // The start screen with the default view showing the order
    private fun screen(order: MobileKitchenOrder): Pair<StartActivity, DefaultViewFragment> {
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // posted work finish so the fragment exists.
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        idle()
        val fragment = start.supportFragmentManager.findFragmentById(R.id.fragment) as DefaultViewFragment
        fragment.add(order)
        idle()
        return start to fragment
    }

    private fun longPressCard(start: StartActivity) {
        val list = start.findViewById<RecyclerView>(R.id.recyclerView)
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // this findViewHolderForAdapterPosition would return null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        idle()
    }

    private fun completed(): MobileKitchenOrder {
        // The !! fails the test when no message is available; the object type is checked before
        // the JSON is decoded as an order.
        val message = SyncMessage.parse(pos.next()!!)
        assertEquals(MobileKitchenOrder::class.java.name, message.getObjectType())
        return Gson().fromJson(message.`object`, MobileKitchenOrder::class.java)
    }

    @Test
    fun longPressOnCardTellsThePosEachLineCompleted() {
        pos.pair()
        val (start, fragment) = screen(order(7, 2))
        longPressCard(start)

        // One message per line, each with its own line, status completed and one slip per item
        val guids = (1..2).map {
            val sent = completed()
            assertEquals(7, sent.orderId)
            assertEquals(MobileKitchenOrder.Status.completed, sent.status)
            assertEquals(MobileKitchenOrder.MobileKitchenPrintingConfiguration.Individual.value, sent.printingConfig)
            assertEquals(1, sent.content!!.size)
            sent.content!![0].guid
        }
        assertEquals(setOf("g7-1", "g7-2"), guids.toSet())
        // The card leaves the screen once the completions are sent.
        assertFalse(fragment.isShowingSomething())
    }

    @Test
    fun longPressWithOneTicketSendsTheOrderInOneMessage() {
        // commit() writes the preference synchronously, before the screen is built and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_printItemsOnOneTicket", true).commit()
        pos.pair()
        val (start, _) = screen(order(8, 3))
        longPressCard(start)

        val sent = completed()
        assertEquals(8, sent.orderId)
        assertEquals(MobileKitchenOrder.Status.completed, sent.status)
        assertEquals(MobileKitchenOrder.MobileKitchenPrintingConfiguration.AllProductsInOneSlip.value, sent.printingConfig)
        assertEquals(listOf("g8-1", "g8-2", "g8-3"), sent.content!!.map { it.guid })
        // All three guids went in the single message above, in line order, and no second message
        // follows.
        assertNull(pos.next(1))
    }

    @Test
    fun lineLongPressInOrderDialogSendsItemAvailability() {
        pos.pair()
        val intent = Intent(RuntimeEnvironment.getApplication(), OrderDialog::class.java)
                .putExtra(OrderDialog.PARAMETER_ORDER, order(9, 2))
        val dialog = Robolectric.buildActivity(OrderDialog::class.java, intent).setup().get()
        val lines = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        lines.measure(0, 0)
        lines.layout(0, 0, 1000, 1000)

        // Option 0 is available; option 4 is unavailable for 24 hours
        for (option in listOf(0, 4)) {
            lines.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.checkBox).performLongClick()
            val prompt = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            prompt.findViewById<Spinner>(R.id.availabilitySpinner).setSelection(option)
            // Taken before the click, so the computed unavailable-until time cannot be earlier
            // than this.
            val before = System.currentTimeMillis()
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()

            val message = pos.next()!!
            assertTrue(message.startsWith("POSTMOBILEITEM;"))
            // The message parameters are split into key/value pairs; the MOBILEITEM and
            // SERVERIDENTIFIER values are Base64-encoded JSON.
            val values = NetworkMessageUtils.getMessageParameters(message)
                    .map { NetworkMessageUtils.getMessageKeyValue(it) }.toMap()
            val item = Gson().fromJson(String(Base64.decode(values["MOBILEITEM"], Base64.DEFAULT)), MobileItem::class.java)
            assertEquals("K2", item.keyId)
            assertEquals(option == 0, item.available)
            if (option == 0)
                assertEquals(0L, item.unavailableUntil)
            else
                assertTrue(item.unavailableUntil - before in 24 * 3600000L..24 * 3600000L + 60000)
            val identifier = Gson().fromJson(String(Base64.decode(values["SERVERIDENTIFIER"], Base64.DEFAULT)), MobileServerIdentifier::class.java)
            assertEquals("LIC-1", identifier.licenseIdentification)
        }
    }

    @Test
    fun unreachablePosStillTakesTheCardOffTheScreen() {
        pos.pair()
        // Closing the fake POS right after pairing leaves the service with no peer to send to.
        pos.close()
        val (start, fragment) = screen(order(10, 1))
        longPressCard(start)
        // The send fails off the main thread; the sleep gives it time before idle runs whatever it
        // posted back.
        Thread.sleep(200)
        idle()

        assertFalse(fragment.isShowingSomething())
        // Even though the send failed, the order is archived and the list is empty.
        assertEquals(10, fragment.archivedOrders!![0].orderId)
        assertEquals(0, start.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }
}
