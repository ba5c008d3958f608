package pt.xd.xdmapi.entities

/**
 * The availability of an item, sent to the POS
 */
class MobileItem {
    var keyId: String? = null
    var available: Boolean = true
    // epoch milliseconds, 0 when available
    var unavailableUntil: Long = 0L

    companion object {

        /**
         * True for the item types that complement another item (3 and 8)
         */
        fun isComplement(itemType: Int): Boolean {
            return itemType == 3 || itemType == 8
        }
    }
}
