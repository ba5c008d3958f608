package pt.xd.xdmapi.networkutils

/**
 * The wire format: IDENTIFIER;KEY=value;KEY=value;[EOM]. Every piece ends with the separator,
 * which Base64 text never holds.
 */
object NetworkMessageUtils {
    private const val SEPARATOR = ";"
    private const val END_OF_MESSAGE = "[EOM]"

    fun identifyMessage(identifier: String): String {
        return identifier + SEPARATOR
    }

    fun addProtocolVersion(version: Int): String {
        return addMessageParameter("PROTOCOLVERSION", version)
    }

    // The value is a String or an Int; null is written as an empty value
    fun addMessageParameter(key: String, value: Any?): String {
        return "$key=${value ?: ""}$SEPARATOR"
    }

    /**
     * The KEY=value pieces of a message. The leading identifier, the only piece without "=", is
     * left out, and so is the end of message mark.
     */
    fun getMessageParameters(message: String): List<String> {
        val pieces = message.removeSuffix(END_OF_MESSAGE).split(SEPARATOR).filter { it.isNotEmpty() }
        if (pieces.isNotEmpty() && !pieces[0].contains("="))
            return pieces.drop(1)
        return pieces
    }

    // Splits at the first "=", so Base64 padding stays in the value
    fun getMessageKeyValue(parameter: String): Pair<String, String> {
        val index = parameter.indexOf('=')
        if (index <= 0)
            throw IllegalArgumentException("Not a message parameter: $parameter")
        return Pair(parameter.substring(0, index), parameter.substring(index + 1))
    }
}
