package pt.xd.xdmapi.entities.myxd

/**
 * Reconnection request, identified by the token of the saved configuration
 */
class SmartReconnect {
    var token: String? = null
}
