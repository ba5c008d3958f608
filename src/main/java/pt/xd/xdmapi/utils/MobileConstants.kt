package pt.xd.xdmapi.utils

object MobileConstants {

    // The number of a message's leading identifier; 0 when it is unknown
    fun getMessageIdentifier(message: String): Int {
        return when (message.substringBefore(';')) {
            "GETDATALIST" -> 7
            "GETDATALISTFAILURE" -> 8
            "POSTDATALIST" -> 9
            else -> 0
        }
    }
}
