package pt.xd.xdmapi.entities

/**
 * Carried as JSON by the network messages; this app reads none of its fields
 */
class MobileBoard
