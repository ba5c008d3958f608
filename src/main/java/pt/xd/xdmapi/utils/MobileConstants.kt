package pt.xd.xdmapi.utils

object MobileConstants {

    // The number of a message's leading identifier; 0 when it is unknown
    fun getMessageIdentifier(message: String): Int {
        return when (message.substringBefore(';')) {
            "GETDATALISTFAILURE" -> 8
            else -> 0
        }
    }
}
