package pt.xd.xdmapi.entities.myxd

/**
 * Pairing request broadcast to the POS
 */
class DeviceAuthenticationRequest {
    var applicationId: Int = 0
    var authorizationCode: String? = null
    var deviceId: String? = null
    var alias: String? = null
}
