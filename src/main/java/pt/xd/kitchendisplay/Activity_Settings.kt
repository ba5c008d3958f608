/*
 * Shows a settings screen whose page is picked by the integer PAGE extra: 0 shows the interface
 * preferences and 1 the device preferences. The dark theme is applied before the screen is built
 * when "pref_key_theme" holds "1". Each preference fragment fills every matching preference's
 * summary through UpdateView with active false when it is created. While resumed, it also calls
 * UpdateView with active true for each changed key. UpdateView dispatches on the preference type,
 * and a theme change relaunches the app's launch activity so the new theme takes effect.
 */
package pt.xd.kitchendisplay

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import pt.xd.xdmapi.utils.Application
import pt.xd.xdmapi.utils.Utils

class Activity_Settings : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences

    /**
     * The theme must be set before super.onCreate and setContentView so the inflated views use it;
     * the default "1" means the dark theme applies when nothing is stored yet.
     */
    override //Override generic method to do theme change
    fun onCreate(savedInstanceState: android.os.Bundle?) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this)

        if (prefs.getString("pref_key_theme", "1") == "1")
            setTheme(R.style.AppTheme_Dark)

        Utils.setLocale(this@Activity_Settings)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.settings_activity)

        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setTitle(R.string.settings)

        // A missing extra gives 0, the interface page; any value other than 0 or 1 matches no
        // branch, so no fragment is placed in the container.
        val request = intent.getIntExtra(PARAMETER_PAGE, 0)

        when (request) {
            0 -> {
                //User wants to edits interface settings.
                fragmentManager.beginTransaction().replace(R.id.container, Activity_Settings.InterfaceSettings()).commit()
                toolbar.setTitle(R.string.interfac)
            }

            1 -> {
                //User wants to edit device settings.
                fragmentManager.beginTransaction().replace(R.id.container, Activity_Settings.DeviceSettings()).commit()
                toolbar.setTitle(R.string.device)
            }
        }
    }

    class InterfaceSettings : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings_interface)

            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            // This walks every stored key, not only those declared in this fragment's XML;
            // UpdateView returns early for keys this fragment has no preference for.
            for ((key) in prefs.all) {
                Activity_Settings.UpdateView(this, key, false)
            }
        }


        /**
         * A null key skips the update.
         */
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            Activity_Settings.UpdateView(this, key ?: return, true)
        }

        override fun onResume() {
            super.onResume()
            // The listener is registered only between onResume and onPause, so changes made while
            // the fragment is paused produce no UpdateView call.
            preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        }

        override fun onPause() {
            super.onPause()
            preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        }
    }

    /**
     * Works like InterfaceSettings, but loads the device preference XML.
     */
    class DeviceSettings : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {

        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings_device)

            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            for ((key) in prefs.all) {
                Activity_Settings.UpdateView(this, key, false)
            }
        }


        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            Activity_Settings.UpdateView(this, key ?: return, true)
        }

        override fun onResume() {
            super.onResume()
            preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)
        }

        override fun onPause() {
            super.onPause()
            preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        }
    }

    companion object {
        /**
         * Intent extra key read by onCreate to choose the page.
         */
        val PARAMETER_PAGE = "PAGE"

        //Update the view of a preference.
        fun UpdateView(frag: PreferenceFragment, key: String, active: Boolean) {
            // Keys belonging to the other page, or with no preference at all, give null here and
            // are ignored.
            val pref = frag.findPreference(key) ?: return
            val prefs = PreferenceManager.getDefaultSharedPreferences(frag.activity)

            //EditText contains the actual value
            if (pref is EditTextPreference)
                return

            //Split actions that depend on the type of preference
            if (pref is ListPreference) {
                //Display the selected value.
                //When active, that will be in the next call
                if (key == "pref_key_theme")
                    themesSet(frag.activity, pref, key, active)
                else if (key == "pref_key_language")
                    Application.Settings.languageSet(frag.activity, pref, key, active)
            } else if (pref is CheckBoxPreference) {

            } else {
                // Only string-valued preferences reach here; an empty value leaves the summary as
                // declared, and a value "5" gives the summary "current 5" using the localized
                // R.string.current text.
                val value = prefs.getString(key, "")!!
                if (!value.isEmpty()) {
                    pref.summary = frag.getString(R.string.current) + " " + value
                }
            }

        }

        //Do the work to change settings in the preference
        internal fun themesSet(cxt: Context, pref: ListPreference, key: String, active: Boolean) {
            // With active false, the summary shows the themes array entry matching value "0" or
            // "1"; any other value leaves the summary unchanged. With active true, the app's
            // launch activity is started instead.
            if (!active) {
                //Get the text that corresponds to the value.
                if (pref.value == null)
                    return

                val entries = cxt.resources.getStringArray(R.array.themes)

                when (pref.value) {
                    "0" -> pref.summary = cxt.getString(R.string.current) + " " + entries[0]
                    "1" -> pref.summary = cxt.getString(R.string.current) + " " + entries[1]
                }
            } else {
                //Apply the theme.
                if (pref.value == null)
                    return

                val i = cxt.packageManager.getLaunchIntentForPackage(cxt.packageName)
                // With FLAG_ACTIVITY_CLEAR_TOP, if the launch activity is already in the task, the
                // activities above it, including this settings screen, are closed.
                i!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                //Restart the application:
                cxt.startActivity(i)
            }
        }

    }
}
