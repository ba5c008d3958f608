package pt.xd.kitchendisplay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.DhcpInfo
import android.net.wifi.WifiManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pt.xd.kitchendisplay.service.SyncService

/**
 * The host's part under Robolectric, for the start command and the tests: Wi-Fi on loopback, and
 * the app's SyncService created and handed to bindService (Robolectric creates no bound service).
 */
object LoopbackHost {

    // 127.0.0.1 and 255.255.255.255 as the little-endian ints that DhcpInfo holds
    fun wifiOnLoopback() {
        val dhcp = DhcpInfo()
        dhcp.ipAddress = 0x0100007f
        dhcp.netmask = -1
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setDhcpInfo(dhcp)
    }

    // Destroy the returned controller after use: its SyncServer holds the ports 8988
    fun syncService(): ServiceController<SyncService> {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(SyncService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SyncService::class.java), service.get().onBind(Intent()))
        return service
    }
}
