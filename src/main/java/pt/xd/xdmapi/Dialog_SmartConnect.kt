package pt.xd.xdmapi

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.widget.EditText
import android.widget.Toast
import pt.xd.xdmapi.entities.MobileException
import pt.xd.xdmapi.entities.myxd.MyXDCredentials
import pt.xd.xdmapi.udpclient.DeviceAuthClient

/**
 * Asks for the pairing code that the POS shows and requests the device configuration with it.
 * On success the configuration goes back to the caller's onActivityResult as the Parcelable extra
 * "deviceConfiguration"; the caller saves it.
 */
class Dialog_SmartConnect : Activity() {

    companion object {
        const val REQUEST_CODE = 300

        private var current: Dialog_SmartConnect? = null

        fun OpenAlertDialog(activity: Activity) {
            activity.startActivityForResult(Intent(activity, Dialog_SmartConnect::class.java), REQUEST_CODE)
        }

        // Closes the dialog if it is still open
        fun CloseAlertDialog() {
            current?.run {
                dialog?.dismiss()
                finish()
            }
            current = null
        }
    }

    var dialog: AlertDialog? = null
    lateinit var codeText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = this

        val style = if (PreferenceManager.getDefaultSharedPreferences(this).getString("pref_key_theme", "1") == "1")
            R.style.AppTheme_Dark_PopupOverlay
        else
            R.style.AppTheme_PopupOverlay
        val builder = AlertDialog.Builder(this, style)

        // Made with the dialog's theme, so the typed code is readable on it
        codeText = EditText(builder.context)
        codeText.setHint(R.string.pairingcode)

        dialog = builder
                .setTitle(R.string.smartconnect)
                .setMessage(R.string.pairingcode)
                .setView(codeText)
                .setPositiveButton(R.string.connect, null)
                .setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()

        // Set after show so that a refused or failed code leaves the dialog open
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { connect() }
    }

    private fun connect() {
        val code = codeText.text.toString().trim()
        if (code.isEmpty()) {
            Toast.makeText(this, R.string.emptycode, Toast.LENGTH_LONG).show()
            return
        }

        val button = dialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
        button.isEnabled = false
        Thread {
            try {
                val configuration = DeviceAuthClient(applicationContext, MyXDCredentials(code, null)).requestDeviceConfiguration()
                runOnUiThread {
                    setResult(Activity.RESULT_OK, Intent().putExtra("deviceConfiguration", configuration))
                    finish()
                }
            } catch (e: Exception) {
                // The POS answers ERROR602 to a wrong code; anything else means it did not answer
                val message = if (e is MobileException) R.string.wrongcode else R.string.noanswer
                runOnUiThread {
                    button.isEnabled = true
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    override fun onDestroy() {
        dialog?.dismiss()
        if (current == this)
            current = null
        super.onDestroy()
    }
}
