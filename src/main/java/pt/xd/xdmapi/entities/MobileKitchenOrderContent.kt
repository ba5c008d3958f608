/*
 * One line of a kitchen order, held as mutable fields and Serializable along with its order.
 * MobileKitchenOrder.clone copies each line through clone, so a copy can change without touching
 * the shown line.
 */
package pt.xd.xdmapi.entities

import java.io.Serializable

/**
 * A line of a kitchen order
 */
class MobileKitchenOrderContent : Serializable {
    var id: Int = 0
    var parentId: Int = 0
    var parentOrder: Int = 0
    var guid: String? = null
    var quantity: Double = 0.0
    var preparationTime: Double = 0.0
    var itemKeyId: String? = null
    var itemType: Int = 0
    var itemDescription: String? = null
    var itemShortName: String? = null
    // 1 to 20
    var printer: Int = 0

    /**
     * A field-by-field copy. A field added to this class must be copied here too, or clones carry
     * its default value.
     */
    fun clone(): MobileKitchenOrderContent {
        val line = MobileKitchenOrderContent()
        line.id = id
        line.parentId = parentId
        line.parentOrder = parentOrder
        line.guid = guid
        line.quantity = quantity
        line.preparationTime = preparationTime
        line.itemKeyId = itemKeyId
        line.itemType = itemType
        line.itemDescription = itemDescription
        line.itemShortName = itemShortName
        line.printer = printer
        return line
    }
}
