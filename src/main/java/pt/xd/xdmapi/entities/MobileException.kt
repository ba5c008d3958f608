package pt.xd.xdmapi.entities

/**
 * An error of the communication with the POS, identified by its code
 */
class MobileException(val code: Int, description: String?, extra: String?) :
        Exception(description ?: extra ?: "Error $code") {

    constructor(code: Int) : this(code, null, null)

    companion object {

        /**
         * True for the errors after which a sync must stop: the POS cannot be reached (500) or it
         * refused the token (600)
         */
        fun isCritical(e: MobileException): Boolean {
            return e.code == 500 || e.code == 600
        }
    }
}
