/*
 * Registration record of this device's configuration. Each field defaults to null, except
 * applicationId, which defaults to 0.
 */
package pt.xd.xdmapi.entities.myxd

/**
 * Registration of this device's configuration
 */
class MyXDMobileId {
    var alias: String? = null
    var applicationId: Int = 0
    var configurationId: String? = null
    var deviceId: String? = null
    var credentialsId: String? = null
}
