// Stand-in for com.dantsu.escposprinter.EscPosPrinter (ESC/POS thermal printer library, not served here).
// A printer is a device: this one keeps each printed text per device address (printed) instead of
// sending it, and fails like the library when the device is not paired with the Bluetooth adapter.
package com.dantsu.escposprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EscPosPrinter {
    /** Texts printed so far, by device address. */
    public static final Map<String, List<String>> printed = new ConcurrentHashMap<>();

    private final BluetoothDevice device;

    public EscPosPrinter(BluetoothConnection printerConnection, int printerDpi, float printerWidthMM,
                         int printerNbrCharactersPerLine) throws EscPosConnectionException {
        device = printerConnection.getDevice();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.getBondedDevices().contains(device)) {
            throw new EscPosConnectionException("Unable to connect to bluetooth device.");
        }
    }

    public EscPosPrinter printFormattedText(String text) {
        printed.computeIfAbsent(device.getAddress(), address -> new CopyOnWriteArrayList<>()).add(text);
        return this;
    }
}
