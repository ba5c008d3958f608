/*
 * Application subclass that gives the shared library the kitchen display's name, id, default port
 * and database name. It also keeps received and archived kitchen orders in memory, backed by
 * default shared preferences as Gson JSON. Both order lists are loaded lazily on first access and
 * then cached, so changes live in those cached lists until updateStorage writes them back. The
 * inherited prefs field is created on demand by whichever accessor runs first. The view, printer
 * and zone settings are read fresh from preferences on every access.
 */
package pt.xd.kitchendisplay.utils

import android.content.Context
import android.preference.PreferenceManager
import com.google.gson.Gson
import pt.xd.xdmapi.entities.MobileKitchenOrder

public class Application : pt.xd.xdmapi.utils.Application() {
    override fun getName(): String {
        return "Kitchen Display"
    }

    override fun getId(): Int {
        return 3
    }

    override fun getDefaultPort(): Int {
        return 8988
    }

    override fun getDatabaseName(): String? {
        return "application.db"
    }

    /**
     * Defaults to 0 when no view has been saved.
     */
    val selectedView: Int
        get() = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt("view", 0)

    /**
     * Scans archived and then received orders and returns the highest orderId, or null when both
     * are empty. On ties the first one seen wins, so archived comes before received. Example:
     * archived ids 3 and 7 with received id 5 give 7.
     */
    val lastReceived: MobileKitchenOrder?
        get() {

            var latestOrder: MobileKitchenOrder? = null
            for (order in archivedOrders) {
                if (latestOrder == null || order.orderId > latestOrder.orderId)
                    latestOrder = order
            }

            for (order in receivedOrders) {
                if (latestOrder == null || order.orderId > latestOrder.orderId)
                    latestOrder = order
            }

            return latestOrder
        }

    // persists the received orders and the first archived orders to the preferences
    fun updateStorage() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this)
        }

        if (prefs != null) {

            // The two keys are written by separate asynchronous apply calls, so each one is
            // committed on its own.
            prefs!!.edit()
                    .putString("memory", Gson().toJson(receivedOrders))
                    .apply()

            val gson = Gson()
            val toStore = ArrayList<MobileKitchenOrder>()
            // Only indices below ARCHIVED_ORDERS_LIMIT are stored. With 25 archived orders,
            // entries 0 to 19 are saved under memory2; entries 20 to 24 stay in memory but are not
            // persisted.
            for (i in 0 until archivedOrders!!.size) {
                if (i < ARCHIVED_ORDERS_LIMIT) {

                    val prepare = archivedOrders!!.get(i)
                    toStore.add(prepare)
                }
            }
            prefs!!.edit()
                    .putString("memory2", gson.toJson(toStore))
                    .apply()
        }
    }

    val allowedPrinters: ArrayList<Boolean>
        get() {

            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this)
            }

            val jsonPrinters = prefs!!.getString("printers", "")
            val gson = Gson()
            var myType = AllowedPrintersTypeToken().type
            val printers = gson.fromJson<ArrayList<Boolean>>(jsonPrinters, myType)
            // A missing key gives an empty string, which Gson parses to null. The fallback is
            // PRINTERS_LIMIT (20) entries, all true.
            if (printers == null) {

                val ret = ArrayList<Boolean>()
                for (i in 0 until PRINTERS_LIMIT) {
                    ret.add(true)
                }
                return ret
            } else {
                return printers
            }
        }

    val allowedZones: ArrayList<kotlin.Pair<Int, Boolean>>?
        get() {

            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this)
            }

            val jsonZones = prefs!!.getString("zones", "")
            val gson = Gson()
            val myType = AllowedZonesTypeToken().type
            val zones = gson.fromJson<ArrayList<kotlin.Pair<Int, Boolean>>>(jsonZones, myType)
            // Unlike printers, there is no default: this returns null when no zones have been
            // saved.
            return zones
        }

    val receivedOrders: ArrayList<MobileKitchenOrder>
        get() {

            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this)
            }

            // Loaded once and then cached, so every caller shares and mutates this same list;
            // updateStorage is needed to persist changes.
            if (receivedOrdersStore == null) {

                receivedOrdersStore = ArrayList()

                val json = prefs!!.getString("memory", "")!!
                // An empty string means nothing was stored, so the list stays empty.
                if (json.length > 0) {

                    val gson = Gson()
                    val myType = ReceivedOrdersTypeToken().type
                    receivedOrdersStore!!.addAll(gson.fromJson<ArrayList<MobileKitchenOrder>>(json, myType))
                }
            }

            return receivedOrdersStore!!
        }

    val archivedOrders: ArrayList<MobileKitchenOrder>
        get() {

            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this)
            }

            if (archivedOrdersStore == null) {

                archivedOrdersStore = ArrayList()

                val json = prefs!!.getString("memory2", "")!!
                if (json.length > 0) {

                    val gson = Gson()
                    val myType = ArchivedOrdersTypeToken().type
                    archivedOrdersStore!!.addAll(gson.fromJson<ArrayList<MobileKitchenOrder>>(json, myType))
                }
            }

            return archivedOrdersStore!!
        }

    private var receivedOrdersStore: ArrayList<MobileKitchenOrder>? = null
    private var archivedOrdersStore: ArrayList<MobileKitchenOrder>? = null

    fun setPort(port: Int) {

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this)
        }
        // Stored as a string under pref_key_port.
        prefs!!.edit().putString("pref_key_port", port.toString()).apply()
    }

    companion object {

        const val PRINTERS_LIMIT = 20
        const val ARCHIVED_ORDERS_LIMIT = 20

        /**
         * Casts the application context, which only succeeds when this class is the app's
         * Application.
         */
        operator fun get(cxt: Context): Application {
            return cxt.applicationContext as Application
        }

        /**
         * Returns a new, empty list on every call.
         */
        fun getSupportedEntities(): ArrayList<Class<*>> {
            return ArrayList<Class<*>>()
        }
    }
}
