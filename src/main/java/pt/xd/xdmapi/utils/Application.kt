package pt.xd.xdmapi.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.preference.ListPreference
import android.preference.PreferenceManager
import java.util.UUID
import pt.xd.xdmapi.R
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration

/**
 * Base of the apps of the library: identifies the app and keeps the device configuration received
 * when pairing with the POS in the default shared preferences.
 */
abstract class Application : android.app.Application() {

    abstract fun getName(): String

    abstract fun getId(): Int

    abstract fun getDefaultPort(): Int

    abstract fun getDatabaseName(): String?

    var prefs: SharedPreferences? = null

    private val preferences: SharedPreferences
        get() {
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this)
            }
            return prefs!!
        }

    // empty while the device is not paired
    val license: String
        get() = preferences.getString(Keys.LICENSE, "") ?: ""

    val token: String
        get() = preferences.getString(Keys.TOKEN, "") ?: ""

    val terminal: Int
        get() = preferences.getInt(Keys.TERMINAL, 0)

    val port: Int
        get() = when (val value = preferences.all[Keys.PORT]) {
            is String -> value.toIntOrNull() ?: getDefaultPort()
            else -> getDefaultPort()
        }

    // address of the POS of the saved configuration
    val serverIp: String?
        get() = preferences.getString(Keys.SERVER_IP, null)

    val serverPort: Int
        get() = preferences.getInt(Keys.SERVER_PORT, 0)

    // made once and kept, so the POS always sees the same id for this install; its getter is
    // renamed for the JVM because Context already has an int getDeviceId()
    val deviceId: String?
        @JvmName("getInstallDeviceId")
        get() {
            var id = preferences.getString(Keys.DEVICE_ID, null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                preferences.edit().putString(Keys.DEVICE_ID, id).apply()
            }
            return id
        }

    fun saveDeviceConfiguration(configuration: DeviceConfiguration) {
        preferences.edit()
                .putString(Keys.LICENSE, configuration.license)
                .putString(Keys.TOKEN, configuration.token)
                .putInt(Keys.TERMINAL, configuration.terminal)
                .putString(Keys.SERVER_IP, configuration.serverIp)
                .putInt(Keys.SERVER_PORT, configuration.serverPort)
                .apply()
    }

    fun clearDeviceConfiguration() {
        preferences.edit()
                .remove(Keys.LICENSE)
                .remove(Keys.TOKEN)
                .remove(Keys.TERMINAL)
                .remove(Keys.SERVER_IP)
                .remove(Keys.SERVER_PORT)
                .apply()
    }

    private object Keys {
        const val LICENSE = "license"
        const val TOKEN = "token"
        const val TERMINAL = "terminal"
        const val SERVER_IP = "serverIp"
        const val SERVER_PORT = "serverPort"
        const val DEVICE_ID = "deviceId"
        const val PORT = "pref_key_port"
    }

    object Settings {

        /**
         * Sets the language summary, or restarts the App when the language was changed, so that
         * Utils.setLocale applies it
         */
        fun languageSet(context: Context, pref: ListPreference, key: String, active: Boolean) {
            if (!active) {
                if (pref.entry != null) {
                    pref.summary = context.resources.getString(R.string.current) + " " + pref.entry
                }
            } else if (pref.value != null) {
                //restarts App
                val mStartActivity =
                        context.packageManager.getLaunchIntentForPackage(context.packageName)
                mStartActivity!!.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                context.startActivity(mStartActivity)
            }
        }
    }

    companion object {

        fun get(context: Context): Application {
            return context.applicationContext as Application
        }
    }
}
