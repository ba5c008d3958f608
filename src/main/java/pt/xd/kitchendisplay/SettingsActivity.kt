package pt.xd.kitchendisplay

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import pt.xd.kitchendisplay.databinding.SettingsActivityBinding
import pt.xd.xdmapi.utils.Application
import pt.xd.xdmapi.utils.Utils

/**
 * Settings Activity
 */
class SettingsActivity : AppCompatActivity() {
    //preferences
    private lateinit var prefs: SharedPreferences

    private lateinit var binding: SettingsActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        //prepares preferences
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this)

        //loads theme before setcontentview is called
        val theme = this.prefs.getString("pref_key_theme", "1")
        // This must run before super.onCreate and setContentView. With no saved value, the default
        // "1" applies the dark theme.
        if (theme == "1") setTheme(R.style.AppTheme_Dark)

        //checks if locale is correct
        Utils.setLocale(this)

        super.onCreate(savedInstanceState)

        this.binding = SettingsActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        //sets toolbar
        setSupportActionBar(binding.toolbar)

        val supporter = this.supportActionBar
        supporter?.setDisplayHomeAsUpEnabled(true)
        supporter?.setDisplayShowHomeEnabled(true)

        // For pages 0 and 1 this is replaced by the page title below.
        supportActionBar?.title = this.getString(R.string.settings)

        //set fragment and Toolbar title
        // A missing extra means page 0. Any value other than 0 or 1 adds no fragment and leaves
        // the container empty.
        val page = intent.getIntExtra(PARAMETER_PAGE, 0)

        when (page) {
            0 -> {
                //interface page
                fragmentManager.beginTransaction().replace(
                    R.id.container, InterfaceSettings()
                ).commit()

                //sets toolbar title
                this.binding.toolbar.title = this.getString(R.string.interfac)
            }
            1 -> {
                //device page
                fragmentManager.beginTransaction().replace(
                    R.id.container, DeviceSettings()
                ).commit()

                //sets toolbar title
                this.binding.toolbar.setTitle(R.string.device)
            }
        }
    }

    /**
     * InterfaceSettings
     * Class responsible for showing the interface settings
     */
    class InterfaceSettings() : PreferenceFragment(),
        SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Runs on creation
         * @param savedInstanceState Bundle
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            this.addPreferencesFromResource(R.xml.settings_interface)

            //summaries
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val prefs = sharedPrefs.all

            // Every stored key is passed, including keys from the other screen. updateView skips
            // keys with no preference here. Passing false fills summaries without restarting for
            // the theme.
            for ((key) in prefs) updateView(this, key, false)
        }

        /**
         * Updates the view of the preference focused
         * @param sharedPreferences SharedPreferences
         * @param key String
         */
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            // Passing true means a theme change here restarts the app.
            updateView(this, key ?: return, true)
        }

        /**
         * Registers the preference change listener
         */
        override fun onResume() {
            super.onResume()
            // The listener is registered only while the fragment is resumed, so changes made
            // elsewhere do not reach it.
            this.preferenceManager.sharedPreferences
                .registerOnSharedPreferenceChangeListener(this)
        }

        /**
         * Unregisters the preference change listener
         */
        override fun onPause() {
            super.onPause()
            this.preferenceManager.sharedPreferences
                .unregisterOnSharedPreferenceChangeListener(this)
        }
    }

    /**
     * DeviceSettings
     * Class responsible for showing the device settings
     */
    class DeviceSettings : android.preference.PreferenceFragment(),
        SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Runs on creation
         * @param savedInstanceState Bundle
         */
        public override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            this.addPreferencesFromResource(R.xml.settings_device)

            //summaries
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
            val prefs = sharedPrefs.all

            // Every stored key is passed with active false, so summaries are filled and nothing
            // restarts.
            for (elem in prefs) updateView(this, elem.key, false)
        }

        /**
         * Updates the view of the preference called
         * @param sharedPreferences SharedPreferences
         * @param key String
         */
        public override fun onSharedPreferenceChanged(
            sharedPreferences: SharedPreferences,
            key: String?
        ) {
            // Passing true means a theme change restarts the app.
            updateView(this, key ?: return, true)
        }

        /**
         * Registers the preference change listener
         */
        public override fun onResume() {
            super.onResume()
            this.preferenceManager.sharedPreferences
                .registerOnSharedPreferenceChangeListener(this)
        }

        /**
         * Unregisters the preference change listener
         */
        public override fun onPause() {
            super.onPause()
            this.preferenceManager.sharedPreferences
                .unregisterOnSharedPreferenceChangeListener(this)
        }
    }

    companion object {
        /**
         * This is the intent extra read in onCreate: 0 opens the interface page and 1 opens the
         * device page.
         */
        const val PARAMETER_PAGE = "PAGE"

        /**
         * Updates the View
         * @param frag PreferenceFragment
         * @param key String
         * @param active Boolean
         */
        fun updateView(frag: PreferenceFragment, key: String, active: Boolean) {
            //the pref name
            val pref = frag.findPreference(key)
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(frag.activity)

            // Edit-text and checkbox preferences keep their own summaries. Of the list
            // preferences, only theme and language are handled.
            if (pref != null && pref !is EditTextPreference) {
                if (pref is ListPreference) {
                    //handle themes/languages
                    if (key == "pref_key_theme") {
                        themesSet(frag.activity, pref, key, active)
                    } else if (key == "pref_key_language") {
                        Application.Settings.languageSet(frag.activity, pref, key, active)
                    }
                } else if (pref !is CheckBoxPreference) {
                    val prefText = sharedPrefs.getString(key, "")
                    // An empty stored text leaves the current summary as it is.
                    if (prefText!!.isNotEmpty())
                        pref.summary = frag.getString(R.string.current) + " " + prefText
                }
            }
        }

        /**
         * Sets the theme summary, or restarts the App when the theme was changed
         * @param pref ListPreference
         * @param key String
         * @param active Boolean
         */
        private fun themesSet(cxt: Context, pref: ListPreference, key: String, active: Boolean) {
            // The first pass only writes the summary. Values "0" and "1" select entries 0 and 1 of
            // the themes array, and any other value leaves the summary untouched.
            if (!active) {
                if (pref.value != null) {
                    //implements summary for the color palette
                    val optionsThemes = cxt.resources.getStringArray(R.array.themes)
                    when (pref.value) {
                        "0" -> pref.summary = cxt.resources.getString(R.string.current) + " " +
                                optionsThemes[0]
                        "1" -> pref.summary = cxt.resources.getString(R.string.current) + " " +
                                optionsThemes[1]
                    }
                }
            } else if (pref.value != null) {
                //restarts App
                val mStartActivity =
                    cxt.packageManager.getLaunchIntentForPackage(cxt.packageName)
                // This requires the package to have a launcher activity. Relaunching with
                // CLEAR_TOP runs onCreate again, and that is where the new theme is applied.
                mStartActivity!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                cxt.startActivity(mStartActivity)
            }
        }
    }
}
