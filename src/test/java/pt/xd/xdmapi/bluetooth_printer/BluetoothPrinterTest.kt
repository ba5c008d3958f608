/*
 * Tests the Bluetooth printer picker and the printing task runner on Robolectric's Bluetooth
 * shadows. The picker lists bonded devices. Choosing one saves its address under
 * BluetoothDialog.printerReference and dismisses the picker. PrintingTaskRunner.getPrinter then
 * reads that choice back. performPrinting finishes off the test thread and reports errors through
 * its callback, which the tests collect in failures. EscPosPrinter.printed, keyed by device
 * address, is where the tests look for the text that was printed.
 */
package pt.xd.xdmapi.bluetooth_printer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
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
import pt.xd.kitchendisplay.StartActivity
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.PrinterDimensions
import pt.xd.xdmapi.mobile_printer_service.PrintingTaskRunner

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val dimensions = PrinterDimensions(203, 48f, 32)
    private val failures = LinkedBlockingQueue<Exception>()

    @Test
    fun picksPairedPrinterAndPrintsOnIt() {
        // All three permissions are granted up front, so the picker shows the list without asking.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT)
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Cozinha")
        shadowOf(adapter).setBondedDevices(setOf(device))

        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val picker = BluetoothDialog(start)
        picker.show(start.supportFragmentManager, "printer")
        shadowOf(Looper.getMainLooper()).idle()
        // The first row is the only bonded device, whose name was set just above.
        val card = picker.requireView().findViewById<RecyclerView>(R.id.pairedDevicesList).getChildAt(0)
        assertEquals("Cozinha", card.findViewById<TextView>(R.id.deviceName).text.toString())
        card.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Choosing a printer dismisses the picker and stores the device address.
        assertFalse(picker.isAdded)
        assertEquals(device.address,
            PreferenceManager.getDefaultSharedPreferences(app).getString(BluetoothDialog.printerReference, null))

        val text = "[C]<b>Mesa 4</b>\n[L]1 x Sopa\n"
        PrintingTaskRunner(text, PrintingTaskRunner.getPrinter(app)!!, dimensions).performPrinting { failures.add(it) }
        // Polls every 10 ms for up to 5 seconds, because printing finishes off the test thread.
        val end = System.currentTimeMillis() + 5000
        while (EscPosPrinter.printed[device.address]?.contains(text) != true && System.currentTimeMillis() < end)
            Thread.sleep(10)
        // Exactly one print reached the device, and no failure was reported.
        assertEquals(listOf(text), EscPosPrinter.printed[device.address])
        assertNull(failures.poll())
    }

    @Test
    fun printersShowOnceThePromptIsGrantedAndThePickerOutlivesARecreate() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:22:33:44:55")))
        val screen = Robolectric.buildActivity(StartActivity::class.java).setup()
        BluetoothDialog(screen.get()).show(screen.get().supportFragmentManager, "printer")
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(screen.get()).lastRequestedPermission
        // With only BLUETOOTH_CONNECT granted, the picker asks for BLUETOOTH and BLUETOOTH_ADMIN.
        assertEquals(listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Answers the prompt with both results 0, which is PackageManager.PERMISSION_GRANTED,
        // after granting them in the shadow.
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        shadowOf(Looper.getMainLooper()).idle()
        // Looks the picker up by tag, so that after the recreate it finds the restored fragment
        // rather than the first instance.
        fun printers() = (screen.get().supportFragmentManager.findFragmentByTag("printer") as BluetoothDialog)
            .requireView().findViewById<RecyclerView>(R.id.pairedDevicesList).adapter?.itemCount
        assertEquals(1, printers())

        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, printers())
    }

    @Test
    fun failureCallbackRunsWhenPrinterIsNotPaired() {
        // This address was never bonded, unlike the one the other tests use.
        val away = BluetoothConnection(adapter.getRemoteDevice("00:11:22:33:44:66"))
        PrintingTaskRunner("x", away, dimensions).performPrinting { failures.add(it) }
        // Waits up to 5 seconds for the callback, which must receive an EscPosConnectionException;
        // nothing is printed for that address.
        assertTrue(failures.poll(5, TimeUnit.SECONDS) is EscPosConnectionException)
        assertNull(EscPosPrinter.printed[away.device.address])
    }
}
