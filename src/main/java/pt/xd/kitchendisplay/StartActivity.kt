/*
 * Runs the main screen of a kitchen display that receives order messages, filters them, and hands
 * them to the order-view fragment that is currently selected. A broadcast receiver is registered
 * in onResume and unregistered in onPause, and while registered it passes sync messages to
 * onMessageReceived. That method drops items that are already shown or archived, sorts the rest
 * and adds the order to the fragment, or removes the items that a completed message names. Printer
 * and zone filters are kept in shared preferences as JSON and are edited in dialogs; zones are
 * first fetched over the network and come back through transferList. On create, and after linking
 * a device, the activity binds the sync service, sends add-me broadcasts and later reports how
 * many devices are in the connected list.
 */
package pt.xd.kitchendisplay

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.activity_start.*

import pt.xd.kitchendisplay.dashboardviews.DefaultViewFragment
import pt.xd.kitchendisplay.dashboardviews.GroupedItemsViewFragment
import pt.xd.kitchendisplay.dashboardviews.SplitViewFragment
import pt.xd.kitchendisplay.dashboardviews.ViewFragment
import pt.xd.kitchendisplay.dialogs.OrderDialog
import pt.xd.kitchendisplay.dialogs.adapters.OrderAdapter
import pt.xd.kitchendisplay.service.SyncService
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.Dialog_SmartConnect
import pt.xd.xdmapi.SendDataFromAsyncTaskToActivity
import pt.xd.xdmapi.entities.BoardInfo
import pt.xd.xdmapi.entities.MobileBoardZone
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.MobileKitchenOrderContent
import pt.xd.xdmapi.entities.MobileServerIdentifier
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration
import pt.xd.xdmapi.network.DataSyncReceiver
import pt.xd.xdmapi.network.OnServiceMessageReceivedListener
import pt.xd.xdmapi.networkmessages.GetDataListMessage
import pt.xd.xdmapi.networkmessages.INetworkMessage
import pt.xd.xdmapi.networkmessages.SyncMessage
import pt.xd.xdmapi.networkmessages.SyncVars
import pt.xd.xdmapi.udpclient.AddMeKitchenBroadcast
import pt.xd.xdmapi.utils.Utils

/**
 * Acts as its own navigation-drawer listener, sync-message listener and async-result target, so
 * network replies requested by configZones arrive back in transferList in this class.
 */
class StartActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    OnServiceMessageReceivedListener, SendDataFromAsyncTaskToActivity {

    /**
     * Assigned first thing in onCreate, before the theme check reads it; every later method relies
     * on it being set.
     */
    lateinit var prefs : SharedPreferences

    //region Fragments

    private var viewFragment : ViewFragment? = null

    //endregion

    //region Sync Service

    private var bound : Boolean = false
    /**
     * Set from the local binder when binding completes; null until then.
     */
    private var mService : SyncService? = null
    /**
     * Registered in onResume and unregistered in onPause, so sync messages reach onMessageReceived
     * only while the activity is in the foreground; its listener is attached once in onCreate.
     */
    private val receiver = DataSyncReceiver()
    /**
     * Tracks the binding made in startService; onDestroy unbinds only while bound is true, because
     * unbinding a connection that is not bound throws.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as SyncService.LocalBinder
            mService = binder.getService()
            bound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Clears only the flag; mService keeps its last reference.
            bound = false
        }
    }

    //endregion

    //region activity stuff

    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The theme has to be chosen before super.onCreate and setContentView so that the inflated
        // views use it; a missing preference counts as "1", so dark is the default.
        if (prefs.getString("pref_key_theme", "1") == "1")//dark
            setTheme(R.style.AppTheme_Dark)
        Utils.setLocale(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_start)
        setSupportActionBar(toolbar)
        // Add hamburger icon/option
        val toggle = ActionBarDrawerToggle(this,
            drawerLayout,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close)

        drawerLayout.setDrawerListener(toggle)
        toggle.syncState()
        //attach the listener to the navigation view
        navigationView.setNavigationItemSelectedListener(this)

        val license = Application.get(this).license

        // Wiring the listener here means it is in place before onResume registers the receiver.
        receiver.setOnServiceMessageReceivedListener(this)

        // With no license, nothing is bound or broadcast, and the screen stays in the disconnected
        // state that updateViews draws.
        if (license.isNotEmpty()) {
            startService()
            // A non-null bundle means the activity is being recreated, for example after rotation,
            // so the add-me broadcast is sent only on a fresh start.
            if (savedInstanceState == null)
                broadcastAddMeKitchen(true)
        }
    }

    /**
     * Swaps in a new fragment for the given layout code, ticks the matching drawer item and saves
     * the code under "view". A code that matches none of the three layouts is still saved and
     * committed as an empty transaction, which leaves the previous fragment in place. onResume
     * calls this on every resume, so each resume builds a fresh fragment instance.
     */
    private fun selectedView(int: Int) {
        val fragTransaction = supportFragmentManager.beginTransaction()
        if (int == OrderAdapter.Layout.Default) {
            viewFragment = DefaultViewFragment()
            fragTransaction.replace(R.id.fragment, viewFragment!!)
            val menu = navigationView.menu
            menu.findItem(R.id.view_groupitems).isChecked = false
            menu.findItem(R.id.view_showcompleted).isChecked = false
            menu.findItem(R.id.view_default).isChecked = true
        }
        else if (int == OrderAdapter.Layout.Grouped) {
            viewFragment = GroupedItemsViewFragment()
            fragTransaction.replace(R.id.fragment, viewFragment!!)
            val menu = navigationView.menu
            menu.findItem(R.id.view_default).isChecked = false
            menu.findItem(R.id.view_groupitems).isChecked = true
            menu.findItem(R.id.view_showcompleted).isChecked = false
        }
        else if (int == OrderAdapter.Layout.Split) {
            viewFragment = SplitViewFragment()
            fragTransaction.replace(R.id.fragment, viewFragment!!)
            val menu = navigationView.menu
            menu.findItem(R.id.view_default).isChecked = false
            menu.findItem(R.id.view_groupitems).isChecked = false
            menu.findItem(R.id.view_showcompleted).isChecked = true
        }
        // Rebuilds the options menu so that onCreateOptionsMenu can disable its first item when
        // the default view is active.
        invalidateOptionsMenu()
        prefs.edit().putInt("view", int).apply()

        // The commit is scheduled rather than run at once, so viewFragment already points to the
        // new fragment before that fragment is attached.
        fragTransaction.commit()
    }

    /**
     * Redraws the connection, printer and view state from the license, the preferences and the
     * current fragment; it is called again after any setting that affects them changes.
     */
    fun updateViews() {

        val license = Application.get(this).license

        // An empty license means no device is linked, so the FAB opens the smart-connect dialog
        // instead of rebroadcasting.
        if (license.isEmpty()) {
            infoText.setText(R.string.helpmessage0)

            fab.setImageResource(R.drawable.ic_phonelink_white_24dp)
            fab.setOnClickListener {
                Dialog_SmartConnect.OpenAlertDialog(this)
            }
            navigationView.getHeaderView(0).findViewById<TextView>(R.id.licenseHeader).setText(R.string.disconnected)
        }
        else {
            infoText.setText(getString(R.string.connectedto, license))

            fab.setImageResource(R.drawable.ic_autorenew_white_24dp)
            fab.setOnClickListener {
                broadcastAddMeKitchen(true)
            }
            navigationView.getHeaderView(0).findViewById<TextView>(R.id.licenseHeader).text = license
        }


        //printers
        val gson = Gson()
        // Gson returns null for the empty default string, which is read as "no filter saved" and
        // shows the all-printers label.
        var printers = gson.fromJson<ArrayList<Boolean>>(prefs.getString("printers", ""), object : TypeToken<ArrayList<Boolean>>() {}.type)

        if (printers == null)
            navigationView.getHeaderView(0).findViewById<TextView>(R.id.printersHeader).setText(R.string.allprinters)
        else {
            // Builds a label listing the enabled printer numbers. For example, with a limit of 3
            // and a saved list of [true, false, true], text becomes "Impressoras 1, 3" and active
            // is 2. The saved list is indexed i-1 for printer i, so it needs at least
            // PRINTERS_LIMIT entries.
            var text = "Impressoras "
            var active = 0
            for (i in 1..Application.PRINTERS_LIMIT) {
                if (printers[i-1]) {
                    if (text != "Impressoras ")//não é a primeira
                        text += ", "
                    text += i
                    active++
                }
            }
            // When every printer is enabled, the generic all-printers label replaces the numbered
            // list.
            if (active == Application.PRINTERS_LIMIT) {
                navigationView.getHeaderView(0).findViewById<TextView>(R.id.printersHeader).setText(R.string.allprinters)
            } else {
                navigationView.getHeaderView(0).findViewById<TextView>(R.id.printersHeader).text = text
            }
        }

        // The FAB and help text are shown only while no fragment exists or the fragment reports
        // that it is showing nothing; their alpha is reset to fully opaque each time they are
        // shown.
        if (viewFragment == null || !viewFragment!!.isShowingSomething()) {

            fab.alpha = 1f
            infoTextContainer.alpha = 1f

            fab.visibility = View.VISIBLE
            infoTextContainer.visibility = View.VISIBLE
        }
        else {
            infoTextContainer.visibility = View.GONE
            fab.visibility = View.GONE
        }


        // Only ticks the matching item; unticking the others is left to selectedView.
        val int = Application.get(this).selectedView

        if (int == OrderAdapter.Layout.Default)
            navigationView.menu.findItem(R.id.view_default).isChecked = true
        else if (int == OrderAdapter.Layout.Grouped)
            navigationView.menu.findItem(R.id.view_groupitems).isChecked = true
        else if (int == OrderAdapter.Layout.Split)
            navigationView.menu.findItem(R.id.view_showcompleted).isChecked = true

    }

    //endregion

    //region override

    override fun onMessageReceived(message: INetworkMessage) {
        // Only a SyncMessage carrying a MobileKitchenOrder is handled; every other message is
        // ignored.
        if (message is SyncMessage) {

            val json = message.`object`

            if (message.getObjectType() == MobileKitchenOrder::class.java.name) {
                val order = Gson().fromJson(json, MobileKitchenOrder::class.java)

                val printers = Application.get(this).allowedPrinters
                val zones = Application.get(this).allowedZones
                // The printer and zone filters are read from Application again on every message.
                if (order.content != null &&//não é trigger
                    order.respectsPrinters(printers) &&//imprime em pelo menos uma das impressoras
                    order.respectsZones(zones)) {//pelo menos uma da zona

                    // A completed message removes items instead of adding them: each shown item
                    // whose guid equals a completed item's guid is removed from its parent order.
                    if (order.status == MobileKitchenOrder.Status.completed) {
                        // All three loops run from the end, so if remove shrinks these lists, the
                        // indices still to be visited remain valid.
                        for (i in viewFragment!!.receivedOrders!!.size - 1 downTo 0) {
                            for (j in viewFragment!!.receivedOrders!![i].content!!.size - 1 downTo 0) {//os itens que ficaram

                                val contentRec = viewFragment!!.receivedOrders!![i].content !![j]
                                for (a in order.content!!.size - 1 downTo 0) {
                                    val contentCompleted = order.content!![a]
                                    if (contentRec.guid != null && contentRec.guid == contentCompleted.guid) {//acabou estes produto

                                        // && binds tighter than ||, so an item is removed when its
                                        // quantity equals the completed quantity, or, with the
                                        // also-remove-original preference on (default true),
                                        // whenever the completed quantity is negative. For
                                        // example, shown 3 and completed 3 removes; shown 3 and
                                        // completed -1 removes only with the preference on; shown
                                        // 3 and completed 2 does not remove.
                                        if (prefs.getBoolean("pref_key_alsoremoveoriginal", true) && contentCompleted.quantity < 0
                                                || contentRec.quantity == contentCompleted.quantity)
                                            viewFragment!!.remove(contentRec.parentOrder, contentRec.guid !!, contentCompleted.quantity, true)
                                    }
                                }
                            }
                        }
                    }
                    else {// in progress

                        // Drops from the incoming order every item whose guid is already shown
                        // under the same orderId, so a resent order adds only new items. For
                        // example, if order 7 on screen holds guids A and B and a new order 7
                        // message has A, B and C, only C is left; removeAt is safe because the
                        // inner loop runs downward.
                        for (comandoRecebido in viewFragment!!.receivedOrders!!) {//já estava el o mesmo comando
                            if (comandoRecebido.orderId == order.orderId) {
                                for (i in comandoRecebido.content!!.size - 1 downTo 0) {//os itens que ficaram

                                    val contentRec = comandoRecebido.content!![i]
                                    for (a in order.content!!.size - 1 downTo 0) {
                                        val contentCompleted = order.content!![a]
                                        if (contentRec.guid != null && contentRec.guid == contentCompleted.guid)
                                            order.content!!.removeAt(a)
                                    }
                                }
                            }
                        }

                        // Applies the same filtering against archived orders, so items that are
                        // already finished are not shown again.
                        for (comandoRecebido in viewFragment!!.archivedOrders!!) {
                            if (comandoRecebido.orderId == order.orderId) {//já foi considerado acabado este mesmo comando

                                for (i in comandoRecebido.content!!.size - 1 downTo 0) {//os itens que ficaram

                                    val contentRec = comandoRecebido.content!![i]

                                    for (a in order.content!!.size - 1 downTo 0) {
                                        val contentCompleted = order.content!![a]
                                        if (contentRec.guid != null && contentRec.guid == contentCompleted.guid) {//entretanto já foi acabado este produto
                                            order.content!!.removeAt(a)
                                        }
                                    }
                                }
                            }
                        }

                        // An order whose items were all filtered out causes no beep and no change
                        // to the fragment.
                        if (order.content!!.size == 0)//tudo já acabado
                            return


                        // With the preparation-time preference on, the loop below is a selection
                        // sort that moves items into this list in ascending preparation time, and
                        // the emptied content then gets them back. With the preference off, the
                        // list stays empty and addAll changes nothing.
                        val moveToTheBackList = ArrayList<MobileKitchenOrderContent>()

                        if (prefs.getBoolean("pref_key_orderbypreparationtime", false)) {

                            while (order.content!!.size != 0) {
                                var lowerPrep = -1.0
                                var lowerPrepIndex = -1
                                for (j in order.content!!.size - 1 downTo 0) {
                                    // Scanning from the end with <= makes the lowest index win
                                    // among equal times, so ties keep their original order. For
                                    // times [5, 2, 5], the picks are index 1 (2), then the first
                                    // 5, then the second, giving [2, 5, 5]. The -1.0 value marks
                                    // that no candidate has been taken yet.
                                    if (lowerPrep == - 1.0 || order.content!![j].preparationTime <= lowerPrep) {
                                        lowerPrep = order.content!![j].preparationTime
                                        lowerPrepIndex = j
                                    }
                                }

                                moveToTheBackList.add(order.content!![lowerPrepIndex])
                                order.content!!.removeAt(lowerPrepIndex)
                            }
                        }
                        order.content!!.addAll(moveToTheBackList)

                        if (prefs.getBoolean("pref_key_beep", false)) {
                            val toneG = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
                            toneG.startTone(ToneGenerator.TONE_CDMA_MED_PBX_SSL, 200)
                            // The generator holds native audio resources, so it is released once
                            // the 200 ms tone has played.
                            Handler(mainLooper).postDelayed({ toneG.release() }, 400)
                        }
                        // Stamps the arrival time just before the order is handed to the fragment.
                        order.timeReceived = System.currentTimeMillis()
                        viewFragment!!.add(order)
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back closes an open drawer first; only when the drawer is closed does back leave the
        // activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        else
            super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.activity_start, menu)
        if (viewFragment != null) {
            // Compares exact classes, so only a DefaultViewFragment itself, not a subclass,
            // disables the first menu item.
            if (viewFragment!!::class.java == DefaultViewFragment::class.java) {
                menu.getItem(0).isEnabled = false
            }
        }
        return true
    }

    override
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every action still falls through to super's result; clear and the layout switch assume
        // that onResume has already created a fragment.
        when (item.itemId) {
            R.id.reconnect -> {
                broadcastAddMeKitchen(true)
            }
            R.id.clear -> {

                viewFragment!!.reset()
            }
            R.id.defaultView -> {
                selectedView(OrderAdapter.Layout.Default)
            }
            R.id.filterzones -> {
                configZones()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The view, info, settings, unlink and smart-connect entries return early and leave the drawer
     * open; only the printer entry and unknown ids reach the closeDrawer call.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.view_default -> {
                selectedView(OrderAdapter.Layout.Default)
                return true
            }
            R.id.view_groupitems -> {
                selectedView(OrderAdapter.Layout.Grouped)
                return true
            }
            R.id.view_showcompleted -> {
                selectedView(OrderAdapter.Layout.Split)
                return true
            }
            R.id.nav_info -> {
                showInfo()
                return true
            }
            R.id.nav_interface -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                return true
            }
            // Unlinking clears the stored configuration and redraws, so the screen falls back to
            // the disconnected help text.
            R.id.nav_unlink -> {
                Application.get(this).clearDeviceConfiguration()
                updateViews()
                return true
            }
            R.id.nav_smartconnect -> {
                Dialog_SmartConnect.OpenAlertDialog(this)
                return true
            }
            R.id.nav_device -> {
                val intent = Intent(this, SettingsActivity::class.java)
                intent.putExtra(SettingsActivity.PARAMETER_PAGE, 1)
                startActivity(intent)
                return true
            }
            R.id.nav_manageprinters -> {
                configPrinters()
            }
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A successful smart connect stores the returned configuration if one is present, then
        // closes the dialog, redraws, binds the service and broadcasts. Saving comes first so that
        // updateViews reads the new license.
        if (requestCode == Dialog_SmartConnect.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val dc = data!!.getParcelableExtra<DeviceConfiguration>("deviceConfiguration")
                dc?.run {
                    Application.get(this@StartActivity).saveDeviceConfiguration(this)
                }
                Dialog_SmartConnect.CloseAlertDialog()
                updateViews()
                startService()
                broadcastAddMeKitchen(true)
            }
        }
        else if (requestCode == OrderDialog.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The dialog returns the order whose items were confirmed, and each item is
                // removed from the fragment by parent order and guid.
                val order = data!!.getSerializableExtra(OrderDialog.PARAMETER_ORDER) as MobileKitchenOrder
                for (content in order.content!!) {
                    viewFragment!!.remove(content.parentOrder, content.guid !!)
                }
            }
        }
    }



    override fun onResume() {
        super.onResume()
        val filter = IntentFilter()
        filter.addAction(DataSyncReceiver.messageReceived)
        // Registration here pairs with unregisterReceiver in onPause; unregistering a receiver
        // that is not registered throws, so the two calls must stay matched.
        registerReceiver(receiver, filter)
        // Tells the sync service that the activity is in the foreground; onPause sends the
        // matching paused action.
        val resumeIntent = Intent()
        resumeIntent.action = pt.xd.xdmapi.service.SyncService.activityHasResumed
        sendBroadcast(resumeIntent)

        // Rebuilds the fragment for the stored layout before updateViews checks whether it is
        // showing anything.
        selectedView(Application.get(this).selectedView)

        updateViews()

    }

    //endregion

    //region dialogs

    private fun showInfo() {
        val builder = AlertDialog.Builder(this)
        val layoutview = LayoutInflater.from(this).inflate(R.layout.info_dialog, null)
        layoutview.findViewById<View>(R.id.manualImage).setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/demo/app/kitchendisplay.docx"))
            startActivity(i)
        }
        try {
            // A missing package only logs the stack trace, and the version field is left as
            // inflated.
            val pInfo = this.packageManager.getPackageInfo(this.packageName, 0)
            layoutview.findViewById<TextView>(R.id.versionText).text = "${getString(R.string.version)} ${pInfo.versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // The close button has no action of its own; the dialog dismisses itself when the button
        // is pressed.
        builder.setView(layoutview)
            .setCancelable(true)
            .setNegativeButton(R.string.close) { _, _ ->

            }

        builder.create()
            .show()
    }

    //endregion

    //region sockets, services and alike

    private fun broadcastAddMeKitchen(checkResult : Boolean) {

        // Clearing the shared device list first means the count shown later covers only replies to
        // this round.
        if (checkResult)
            pt.xd.xdmapi.service.SyncService.connectedDevices.clear()

        // Sends one broadcast for each of the three values 8988, 8989 and 8990, building the
        // identifier and last-received value fresh each time; the first exception is logged and
        // stops the remaining sends.
        for (i in 8988..8990) {
            try {
                val mobileBoard = MobileServerIdentifier.get(applicationContext)
                val lastReceived = Application.get(applicationContext).lastReceived
                val addMe = AddMeKitchenBroadcast(applicationContext, i, mobileBoard, lastReceived)
                addMe.send()
            } catch (ex: Exception) {
                ex.printStackTrace()
                break
            }
        }

        // After the server response delay, a toast reports how many devices are in the list, in
        // the singular for exactly one and in the plural otherwise, including zero.
        if (checkResult) {
            Handler().postDelayed({
                if (pt.xd.xdmapi.service.SyncService.connectedDevices.size == 1)
                    Toast.makeText(this, "Conectado a " + pt.xd.xdmapi.service.SyncService.connectedDevices.size + " dispositivo.", Toast.LENGTH_SHORT).show()
                else
                    Toast.makeText(this, "Conectado a " + pt.xd.xdmapi.service.SyncService.connectedDevices.size + " dispositivos.", Toast.LENGTH_SHORT).show()
            }, pt.xd.xdmapi.service.SyncService.timeForServersToRespond.toLong())
        }
    }

    /**
     * Shows one checkbox per printer, numbered from 1 to PRINTERS_LIMIT, and saves their states
     * under "printers" as a JSON Boolean list in checkbox order, which is the format updateViews
     * reads back.
     */
    private fun configPrinters() : Boolean {
        val builder = AlertDialog.Builder(this)
        val layoutview = LayoutInflater.from(this).inflate(R.layout.alertdialog_printers, null)

        val gson = Gson()
        val printers = gson.fromJson<ArrayList<Boolean>>(prefs.getString("printers", ""), object : TypeToken<ArrayList<Boolean>>() {}.type)

        val chkList = ArrayList<CheckBox>()
        for (i in 1..Application.PRINTERS_LIMIT) {
            val checkBox = CheckBox(this)
            checkBox.text = getString(R.string.printer) + " $i"
            // With nothing saved, every printer starts checked, matching the all-printers label.
            if (printers != null)
                checkBox.isChecked = printers[i-1]
            else
                checkBox.isChecked = true
            layoutview.findViewById<LinearLayout>(R.id.root).addView(checkBox)
            chkList.add(checkBox)
        }

        builder.setView(layoutview)
            .setCancelable(true)
            .setPositiveButton(R.string.save) { _, _ ->
                val checkedValuesList = ArrayList<Boolean>()

                for (item in chkList) {
                    checkedValuesList.add(item.isChecked)
                }
                // apply writes asynchronously but updates the in-memory preferences at once, so
                // the updateViews call right after it sees the new list.
                prefs.edit().putString("printers", gson.toJson(checkedValuesList)).apply()

                updateViews()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->

            }
            .create()
            .show()

        return true
    }

    /**
     * Zone editing has two steps: this method requests the zone list over the network, and the
     * dialog is built only when transferList receives the reply.
     */
    private fun configZones() : Boolean {

        //request zones
        val message = GetDataListMessage(MobileBoardZone::class.java, Application.get(this).token)
        val networkMessage = message.makeDeliverable()
        // The counter is raised before the task is queued on the serial executor, which runs
        // queued tasks one at a time, in order.
        SyncVars.neededRuns++

        GetAsyncTaskLocalData(this, this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, networkMessage.prepMessage)

        return true
    }

    /**
     * Builds the zone dialog when the async request returns a non-empty list whose first element
     * is a MobileBoardZone; any other list, and an empty one, is ignored.
     */
    override fun transferList(list: ArrayList<Any>) {
        if (list.size != 0) {
            if (list[0]::class.java == MobileBoardZone::class.java) {
                val builder = AlertDialog.Builder(this)
                val layoutview = LayoutInflater.from(this).inflate(R.layout.alertdialog_printers, null)

                val gson = Gson()
                // Saved zones are a JSON list of (zone id, enabled) pairs, and the result is null
                // when nothing is stored, in which case every zone starts checked.
                val zones = gson.fromJson<ArrayList<Pair<Int, Boolean>>>(prefs.getString("zones", ""), object : TypeToken<ArrayList<Pair<Int, Boolean>>>() {}.type)

                val chkList: ArrayList<CheckBox> = ArrayList()
                for (i in list.indices) {
                    val zone = list[i] as MobileBoardZone
                    val checkBox = CheckBox(this)
                    checkBox.text = zone.name
                    checkBox.isChecked = true
                    // A zone that is absent from the saved list stays checked; if an id appears
                    // twice, the last pair wins.
                    if (zones != null)
                        for (a in zones.indices) {
                            if (zones[a].first == zone.id)
                                checkBox.isChecked = zones[a].second
                        }
                    layoutview.findViewById<LinearLayout>(R.id.root).addView(checkBox)
                    chkList.add(checkBox)
                }

                builder.setView(layoutview)
                    .setCancelable(true)
                    .setPositiveButton(R.string.save) { _, _ ->
                        val checkedValuesList = ArrayList<Pair<Int, Boolean>>()

                        // Checkboxes were added in list order, so index i pairs box i with zone i.
                        // Only zones in the current list are saved, so ids the server no longer
                        // returns drop out of the filter.
                        for (i in chkList.indices) {
                            val zone = list[i] as MobileBoardZone
                            checkedValuesList.add(Pair(zone.id, chkList[i].isChecked))
                        }
                        prefs.edit().putString("zones", gson.toJson(checkedValuesList)).apply()

                        updateViews()
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->

                    }.create().show()
            }
        }
    }

    override fun transferInt(int: Int) {

    }

    override fun transferException(exception: MobileException) {

    }

    override fun transferBoardInfo(boardInfo: BoardInfo?) {

    }

    /**
     * Binds rather than starts the service; BIND_AUTO_CREATE creates it if needed, and mConnection
     * sets bound once it connects.
     */
    private fun startService() {
        Intent(this@StartActivity, SyncService::class.java).also { intent ->
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onPause() {
        super.onPause()
        val pauseIntent = Intent()
        pauseIntent.action = pt.xd.xdmapi.service.SyncService.activityHasPaused
        sendBroadcast(pauseIntent)

        // The receiver is unregistered after the paused broadcast is sent, so it delivers no
        // messages to this activity until the next onResume.
        unregisterReceiver(receiver)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unbinds only when a connection was reported; the flag is reset either way.
        if (bound)
            unbindService(mConnection)
        bound = false

        Application.get(this).updateStorage()
    }

    //endregion

}
