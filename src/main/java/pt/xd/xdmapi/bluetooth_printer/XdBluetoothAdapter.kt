/*
 * Adapts the list of BluetoothConnections to RecyclerView rows, each inflated from bluetooth_list
 * and showing a device name and address. A tap on a row's card hands that row's
 * BluetoothConnection to the OnItemBluetoothEvent given at construction.
 */
package pt.xd.xdmapi.bluetooth_printer

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnections
import pt.xd.xdmapi.R

class XdBluetoothAdapter(
    private val bluetoothDevicesList: BluetoothConnections,
    private val onItemClick: ViewHolder.OnItemBluetoothEvent
) :
    RecyclerView.Adapter<XdBluetoothAdapter.ViewHolder>() {
    /**
     * Looks up the three row views once per inflated row, so binding only sets the text and the
     * listener.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val deviceName: TextView = itemView.findViewById(R.id.deviceName)
        val deviceAddress: TextView = itemView.findViewById(R.id.deviceAddress)
        val printerCard: CardView = itemView.findViewById(R.id.printerCard)

        /**
         * Implemented by BluetoothDialog, which saves the tapped device and closes.
         */
        interface OnItemBluetoothEvent {
            fun onItemClick(item: BluetoothConnection)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.bluetooth_list, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // list is nullable, and the !! throws NullPointerException when it is null.
        return this.bluetoothDevicesList.list!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val list = this.bluetoothDevicesList.list

        holder.deviceName.text = list!![position].device.name
        holder.deviceAddress.text = list[position].device.address

        // Each bind sets a new listener, replacing the one from the row's previous position, and
        // it passes the connection at the position this bind was for.
        holder.printerCard.setOnClickListener {
            this.onItemClick.onItemClick(list[position])
        }
    }
}
