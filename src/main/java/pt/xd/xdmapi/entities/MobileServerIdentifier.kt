package pt.xd.xdmapi.entities

import android.content.Context
import android.net.wifi.WifiManager
import pt.xd.xdmapi.utils.Application

/**
 * Identifies a device of the network (this app or the POS) in the ADDME messages
 */
class MobileServerIdentifier {
    var ip: String? = null
    var port: Int = 0
    var terminalId: Int = 0
    var licenseIdentification: String? = null

    companion object {

        /**
         * This device, as the POS sees it
         */
        fun get(context: Context): MobileServerIdentifier {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // the DHCP info keeps the address as a little-endian int
            val address = wifiManager.dhcpInfo.ipAddress
            val application = Application.get(context)

            val identifier = MobileServerIdentifier()
            identifier.ip = "${address and 0xff}.${address shr 8 and 0xff}.${address shr 16 and 0xff}.${address shr 24 and 0xff}"
            identifier.port = application.port
            identifier.terminalId = application.terminal
            identifier.licenseIdentification = application.license
            return identifier
        }
    }
}
