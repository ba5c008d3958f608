package pt.xd.xdmapi.utils

import android.app.NotificationManager
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build

import java.net.InetAddress

object Device {

    fun getModel(): String {
        return Build.MODEL
    }

    /**
     * The broadcast address of the Wi-Fi network, from its DHCP info. Android stores the address
     * and the mask as little-endian ints.
     */
    fun getBroadcastAddress(wifiManager: WifiManager): InetAddress {
        val dhcp = wifiManager.dhcpInfo
        val broadcast = (dhcp.ipAddress and dhcp.netmask) or dhcp.netmask.inv()
        val quads = ByteArray(4)
        for (k in 0..3)
            quads[k] = (broadcast shr (k * 8)).toByte()
        return InetAddress.getByAddress(quads)
    }

    // Cancels the notification with that id; -1 cancels them all
    fun dismissNotification(context: Context, id: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (id == -1)
            manager.cancelAll()
        else
            manager.cancel(id)
    }
}
