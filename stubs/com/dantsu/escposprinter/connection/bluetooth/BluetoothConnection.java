// Stand-in for com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection (ESC/POS printer library, not served here).
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothDevice;

public class BluetoothConnection {
    private final BluetoothDevice device;

    public BluetoothConnection(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
