package pt.xd.xdmapi.entities

import java.io.Serializable

/**
 * An order that the POS sends to the kitchen
 */
class MobileKitchenOrder : Serializable {
    var orderId: Int = 0
    var status: Int = 0
    var timeReceived: Long = 0L
    var tableDescription: String = ""
    var tableNumber: Int = 0
    var userId: Int = 0
    var userName: String? = null
    var printingConfig: Int = 0
    var zoneId: Int = 0
    var content: ArrayList<MobileKitchenOrderContent>? = null

    object Status {
        // any other status is pending
        const val completed = 1
    }

    enum class MobileKitchenPrintingConfiguration(val value: Int) {
        Individual(0),
        AllProductsInOneSlip(1)
    }

    /**
     * Copies the order and each of its lines, so the copy can change without touching this order
     */
    fun clone(): MobileKitchenOrder {
        val order = MobileKitchenOrder()
        order.orderId = orderId
        order.status = status
        order.timeReceived = timeReceived
        order.tableDescription = tableDescription
        order.tableNumber = tableNumber
        order.userId = userId
        order.userName = userName
        order.printingConfig = printingConfig
        order.zoneId = zoneId
        order.content = content?.mapTo(ArrayList()) { it.clone() }
        return order
    }

    /**
     * True when at least one line prints on an allowed printer (printer n is the flag at n - 1)
     */
    fun respectsPrinters(printers: ArrayList<Boolean>): Boolean {
        return content?.any { it.printer in 1..printers.size && printers[it.printer - 1] } ?: false
    }

    /**
     * True when no zones are saved, or the zone of the order is checked or not in the saved list
     */
    fun respectsZones(zones: ArrayList<Pair<Int, Boolean>>?): Boolean {
        if (zones.isNullOrEmpty()) return true

        val zone = zones.firstOrNull { it.first == zoneId } ?: return true
        return zone.second
    }
}
