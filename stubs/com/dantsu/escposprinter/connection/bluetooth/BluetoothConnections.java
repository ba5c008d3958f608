// Stand-in for com.dantsu.escposprinter.connection.bluetooth.BluetoothConnections (ESC/POS printer library,
// not served here): the devices paired (bonded) with the Bluetooth adapter.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BluetoothConnections {
    public BluetoothConnection[] getList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return null;
        return adapter.getBondedDevices().stream().map(BluetoothConnection::new).toArray(BluetoothConnection[]::new);
    }
}
