/*
 * Prints a text message on a Bluetooth ESC/POS printer off the calling thread, and finds the
 * paired printer that the app's saved preference points to. getPrinter reads the stored device
 * address from the default shared preferences and matches it against the library's list of
 * Bluetooth printers. It shows a toast when no address is stored or no match is found. A non-null
 * result is the connection that the constructor takes, and performPrinting then builds the printer
 * and sends the text on an IO coroutine, reporting four library exception types through onFailure.
 */
package pt.xd.xdmapi.mobile_printer_service

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.preference.PreferenceManager

import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnections
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException
import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import com.dantsu.escposprinter.exceptions.EscPosEncodingException
import com.dantsu.escposprinter.exceptions.EscPosParserException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import pt.xd.xdmapi.R
import pt.xd.xdmapi.bluetooth_printer.BluetoothDialog
import pt.xd.xdmapi.entities.PrinterDimensions

class PrintingTaskRunner(
    private val messageToPrint: String,
    private val pairedDevice: BluetoothConnection,
    private val printerDimensions: PrinterDimensions
) {
    /**
     * Runs on the IO dispatcher so the blocking Bluetooth connect and write stay off the caller's
     * thread.
     */
    private val backgroundScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * onFailure runs on the coroutine's IO thread, not the main thread, so a caller that touches
     * UI must switch threads itself. Only the four caught exception types reach onFailure.
     */
    fun performPrinting(onFailure: (e: Exception) -> Unit) {
        backgroundScope.launch {
            try {
                // A new printer object is built on every call, from the dimensions' dpi, width and
                // characters-per-line values in that constructor order.
                val printer = EscPosPrinter(
                    pairedDevice,
                    printerDimensions.printerDpi,
                    printerDimensions.printerWidth,
                    printerDimensions
                        .numberOfCharacters
                )
                // The message is read as the library's formatted-text markup, so bad markup or
                // unencodable text ends in the parser or encoding catch below.
                printer.printFormattedText(messageToPrint)
            } catch (e: EscPosConnectionException) {
                Log.e("printerErrorLog", "Erro ao conectar")
                onFailure(e)
            } catch (e: EscPosParserException) {
                Log.e("printerErrorLog", "Erro ao tentar dar parse")
                onFailure(e)
            } catch (e: EscPosEncodingException) {
                Log.e("printerErrorLog", "Erro ao tentar dar encode")
                onFailure(e)
            } catch (e: EscPosBarcodeException) {
                Log.e("printerErrorLog", "Erro no barcode")
                onFailure(e)
            }
        }
    }

    companion object {

        /**
         * Returns null when nothing saved matches a listed printer; the toasts are the only signal
         * to the user.
         */
        fun getPrinter(
            context: Context
        ): BluetoothConnection? {
            var selectedDevice: BluetoothConnection? = null
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            // With the "" default the !! cannot fail. An empty value means nothing was saved: it
            // shows the select-printer toast, but the lookup below still runs.
            var selectedDeviceAddress = sharedPref.getString(BluetoothDialog.printerReference, "")!!
            if (selectedDeviceAddress.isEmpty()) {
                Toast.makeText(
                    context,
                    context.getString(R.string.selectprinter),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
            val printersList = BluetoothConnections().list!!
            // The loop does not break, so if several entries share the address, the last one is
            // returned.
            for (printer in printersList) {
                if (printer.device.address == selectedDeviceAddress) {
                    selectedDevice = printer
                }
            }


            if (selectedDevice == null) {
                Toast.makeText(
                    context,
                    context.getString(R.string.unabletofindprinter),
                    Toast.LENGTH_SHORT
                ).show()
            }
            return selectedDevice
        }
    }
}
