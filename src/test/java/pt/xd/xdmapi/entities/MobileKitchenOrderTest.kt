package pt.xd.xdmapi.entities

import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pt.xd.kitchendisplay.StartActivity
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.networkmessages.SyncMessage

@RunWith(RobolectricTestRunner::class)
class MobileKitchenOrderTest {

    private fun order(id: Int, zone: Int, vararg printers: Int) = MobileKitchenOrder().apply {
        orderId = id
        zoneId = zone
        content = printers.mapIndexedTo(ArrayList()) { i, p ->
            MobileKitchenOrderContent().apply { guid = "$id-$i"; printer = p; quantity = 1.0 }
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val activity by lazy {
        Robolectric.buildActivity(StartActivity::class.java).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    // Saves the filter as its dialog does, sends each order as the service hands it over to the
    // start screen, and gives the ids of the orders shown
    private fun shown(key: String, saved: Any, vararg orders: MobileKitchenOrder): List<Int> {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, Gson().toJson(saved)).commit()
        for (o in orders) {
            val b64 = Base64.encodeToString(Gson().toJson(o).toByteArray(), Base64.NO_WRAP)
            activity.onMessageReceived(SyncMessage.parse(
                "OPERATION=Create;PROTOCOLVERSION=1;OBJECT=$b64;OBJECTTYPE=XDPeople.Entities.MobileKitchenOrder;[EOM]"))
        }
        return Application[app].receivedOrders.map { it.orderId }
    }

    @Test
    fun printersFilter() {
        assertEquals(listOf<Int>(), shown("printers", List(20) { false }, order(1, 0, 1, 20)))
        // printer n is flag n - 1: only printer 3 allowed
        assertEquals(listOf(2, 5), shown("printers", List(20) { it == 2 },
            order(2, 0, 3), order(3, 0, 2), order(4, 0, 4), order(5, 0, 1, 3)))
    }

    @Test
    fun zonesFilter() {
        // no zones saved
        assertEquals(listOf(1), shown("printers", List(20) { true }, order(1, 7, 1)))
        // zone 1 checked, zone 2 unchecked, zone 3 not saved (the zones dialog shows it checked)
        assertEquals(listOf(1, 2, 4), shown("zones", listOf(Pair(1, true), Pair(2, false)),
            order(2, 1, 1), order(3, 2, 1), order(4, 3, 1)))
    }
}
