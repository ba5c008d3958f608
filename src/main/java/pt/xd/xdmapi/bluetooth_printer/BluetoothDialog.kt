/*
 * Shows a full-screen dialog that checks for the BLUETOOTH and BLUETOOTH_ADMIN permissions, asks
 * for them if either is missing, and then fills a RecyclerView with an XdBluetoothAdapter over
 * BluetoothConnections. The list is filled in one of two places. If both permissions are already
 * granted, onCreateView fills it at once. Otherwise handlePermissionsResponse fills it when the
 * request returns with both granted. A tap on a row comes back through the adapter's callback to
 * onItemClick, which stores the device address under printerReference in the default shared
 * preferences and dismisses the dialog.
 */
package pt.xd.xdmapi.bluetooth_printer

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnections
import pt.xd.xdmapi.R

/**
 * Full-screen picker that lists paired Bluetooth devices and saves the chosen one's address to the
 * default shared preferences. The system recreates it through the no-argument constructor.
 */
class BluetoothDialog() : AppCompatDialogFragment(),
    XdBluetoothAdapter.ViewHolder.OnItemBluetoothEvent {

    constructor(context: Context) : this()

    /**
     * Registered in a property initializer so it exists when the fragment is constructed. AndroidX
     * requires registration before the fragment is created, and this is what lets onCreateView
     * launch it later.
     */
    private val permission: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            this.handlePermissionsResponse(it)
        }

    /**
     * Lazy so requireContext is only called once the fragment is attached; its first use is in
     * onItemClick.
     */
    private val mPrefs by lazy { PreferenceManager.getDefaultSharedPreferences(requireContext()) }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // make the dialog fill the whole screen
        val window = dialog.window!!
        window.setLayout(MATCH_PARENT, MATCH_PARENT)

        return dialog
    }

    private fun handlePermissionsResponse(permissions: Map<String, Boolean>) {
        // Shows one short toast if any requested permission was refused. Granting both lists the
        // paired devices.
        if (permissions.values.any { !it }) {
            Toast
                .makeText(
                    requireContext(),
                    this.getString(R.string.needbluetoothpermission),
                    Toast.LENGTH_SHORT
                )
                .show()
        } else {
            // Takes the list from the fragment's view, because this runs as a result callback and
            // not inside onCreateView, where the view is a local.
            val pairedDevicesList = requireView().findViewById<RecyclerView>(R.id.pairedDevicesList)

            pairedDevicesList.layoutManager = LinearLayoutManager(this.requireContext())
            // Same setup as in onCreateView; the adapter reports taps back to this dialog through
            // onItemClick.
            pairedDevicesList.adapter =
                XdBluetoothAdapter(BluetoothConnections(), this)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.bluetooth_dialog, container, false)

        // If either permission is missing, the request is launched and the list gets its adapter
        // once both are granted.
        if (ActivityCompat.checkSelfPermission(this.requireContext(), Manifest.permission.BLUETOOTH)
            != PackageManager.PERMISSION_GRANTED
            ||
            ActivityCompat
                .checkSelfPermission(
                    this.requireContext(),
                    Manifest.permission.BLUETOOTH_ADMIN
                ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The view below is still returned with no adapter set, so the list stays empty until
            // the response arrives.
            this.permission.launch(
                arrayOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN
                )
            )
        } else {
            val pairedDevicesList = view.findViewById<RecyclerView>(R.id.pairedDevicesList)

            pairedDevicesList.layoutManager = LinearLayoutManager(this.requireContext())
            pairedDevicesList.adapter =
                XdBluetoothAdapter(BluetoothConnections(), this)
        }

        return view
    }

    /**
     * Called by the adapter's click listener. apply writes the preference asynchronously, and
     * dismiss does not wait for that write; the choice is read back under printerReference.
     */
    override fun onItemClick(item: BluetoothConnection) {
        val edit = mPrefs.edit()

        edit.putString(printerReference, item.device.address)
        edit.apply()

        this.dismiss()
    }

    /**
     * Preference keys. printerReference is the one this dialog writes, and it holds a device
     * address string.
     */
    companion object Grammar {
        const val printerReference = "selectedPrinter"
        const val widthReference = "pref_key_printerWidth"
        const val dpiReference = "pref_key_printerDpi"
        const val nbrChar = "pref_key_charNbr"
    }
}
