/*
 * Serializable order line linked to a parent line by guid, with a component check against type-18
 * lines and a pizza part helper.
 */
package pt.xd.xdmapi.entities

import java.io.Serializable

data class MobileOrder(
    var id: Int = 0,
    var itemId: String? = null,
    var itemType: Int = 0,
    var parentPosition: Int = NO_PARENT,
    var quantity: Double = 0.0,
    var price: Double = 0.0,
    var additionalInfo: String? = null,
    var guid: String? = null,
    val parentGuid: String? = null,
    var employee: Int = 0,
    var time: Long = 0L,
    var lineLevel: Int = 0,
    var ratio: Int = 1,
    var total: Double = 0.0,
    var lineDiscount: Double = 0.0,
    var completed: Boolean = false,
) : Serializable {

    /**
     * Returns true only if the list holds a line whose guid equals item's non-null parentGuid and
     * whose itemType is 18; a null list gives false.
     */
    fun isComponent(
        item: MobileOrder,
        tableList: ArrayList<MobileOrder>?
    ): Boolean {

        tableList?.let {
            return tableList.any { order ->
                order.guid == item.parentGuid && item.parentGuid != null && order.itemType == 18
            }
        }

        return false

    }

    class Pizza {
        companion object {
            /**
             * Level 5 with 3 parts gives 3; levels up to numberOfParts give 1.
             */
            fun getPart(lineLevel: Int, numberOfParts: Int): Int =
                if (lineLevel > numberOfParts) lineLevel - numberOfParts + 1 else 1
        }
    }

    companion object {
        const val NO_PARENT = -1
        const val NOT_FOUND = -1
    }

}
