/*
 * Groups print content with a device id and a credentials id.
 */
package pt.xd.xdmapi.entities

data class MobilePrintJob(
    var Content: String,
    var DeviceId: String,
    var CredentialsId: String
)
