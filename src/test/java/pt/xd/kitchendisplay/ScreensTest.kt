/*
 * Opens the start screen in both themes, its info dialog, an order dialog, each settings page in
 * both settings activities, the printer picker and a Portuguese start screen, checking one text or
 * preference in each. Preferences written here are committed and persist for the later steps, so
 * the language is changed last.
 */
package pt.xd.kitchendisplay

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.xd.kitchendisplay.dialogs.OrderDialog
import pt.xd.kitchendisplay.dialogs.adapters.OrderAdapter
import pt.xd.xdmapi.bluetooth_printer.BluetoothDialog
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent

/**
 * Every screen and dialog opens with its resources and shows its texts.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun screensAndDialogsOpen() {
        // Start screen in the light ("0") and the dark ("1") theme
        lateinit var start: StartActivity
        for (theme in listOf("0", "1")) {
            // The theme is chosen by pref_key_theme before the activity is built; isLightTheme of
            // the resulting theme must be set only for 0.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_theme", theme).commit()
            start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
            assertEquals(app.getString(R.string.helpmessage0), start.findViewById<TextView>(R.id.infoText).text.toString())
            val light = TypedValue()
            start.theme.resolveAttribute(androidx.appcompat.R.attr.isLightTheme, light, true)
            assertEquals(theme == "0", light.data != 0)
        }

        // Info dialog from the drawer
        start.onNavigationItemSelected(start.findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.nav_info))
        val info = ShadowDialog.getLatestDialog()
        // The info dialog is found as the latest dialog shown, and its version text joins the
        // version label, a space and the version.
        assertEquals("${app.getString(R.string.version)} 2.6.0", info.findViewById<TextView>(R.id.versionText).text.toString())

        // Order dialog as a card tap starts it
        val order = MobileKitchenOrder()
        order.orderId = 7
        order.tableDescription = "Mesa 4"
        order.userName = "Ana"
        order.content = arrayListOf(MobileKitchenOrderContent().apply { guid = "g1"; quantity = 1.0; itemDescription = "Sopa" })
        // The order travels as an extra together with the layout to use, as a tapped card sends
        // it.
        val intent = Intent(app, OrderDialog::class.java).putExtra(OrderDialog.PARAMETER_ORDER, order)
            .putExtra(OrderDialog.PARAMETER_LAYOUTID, OrderAdapter.Layout.Default)
        val dialog = Robolectric.buildActivity(OrderDialog::class.java, intent).setup().get()
        assertEquals("Mesa 4", dialog.findViewById<TextView>(R.id.tableText).text.toString())
        assertEquals("0 - Ana", dialog.findViewById<TextView>(R.id.orderText).text.toString())
        // The dialog is set up fully, so its list has already laid out the single line as its
        // first child.
        val line = dialog.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).findViewById<CheckBox>(R.id.checkBox)
        assertTrue(line.text.endsWith("Sopa"))

        // Both settings pages, in the settings screen and in the old one
        val pages = mapOf(0 to Pair(R.string.interfac, "pref_key_theme"), 1 to Pair(R.string.device, "pref_key_port"))
        // Each page index maps to the toolbar title it shows and a preference key its fragment
        // must hold; both activities are opened with each index, four in all.
        for (screen in listOf(SettingsActivity::class.java, Activity_Settings::class.java)) for ((page, shown) in pages) {
            val settings = Robolectric.buildActivity(screen, Intent(app, screen).putExtra("PAGE", page)).setup().get()
            assertEquals(app.getString(shown.first), settings.findViewById<Toolbar>(R.id.toolbar).title)
            // The page is a framework PreferenceFragment in R.id.container, found through the
            // activity's fragmentManager, not the support one.
            val fragment = settings.fragmentManager.findFragmentById(R.id.container) as PreferenceFragment
            assertNotNull(fragment.findPreference(shown.second))
        }

        // Printer picker
        val picker = BluetoothDialog(start)
        picker.show(start.supportFragmentManager, "printer")
        // Idling the main looper lets the pending fragment transaction run, so the dialog exists
        // and shows.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(picker.dialog!!.isShowing)
        // The title text is the first child of the picker's root view.
        assertEquals(app.getString(R.string.selectprinter), ((picker.requireView() as ViewGroup).getChildAt(0) as TextView).text)

        // Portuguese chosen in the interface settings
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_language", "pt").commit()
        // pref_key_language is the key Utils.setLocale reads; a newly built activity is needed to
        // see the changed language.
        val portuguese = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertTrue(portuguese.findViewById<TextView>(R.id.infoText).text.startsWith("Este ecrã não está emparelhado."))
    }
}
