package pt.xd.xdmapi.entities.myxd

/**
 * Pairing code given by the user, and the id of the stored credentials (when there are any)
 */
class MyXDCredentials(val authorization: String?, val credentialId: String?)
