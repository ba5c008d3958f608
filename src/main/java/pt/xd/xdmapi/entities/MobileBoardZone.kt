package pt.xd.xdmapi.entities

/**
 * A zone of the tables, as the POS lists it
 */
class MobileBoardZone {
    var id: Int = 0
    var name: String? = null
}
