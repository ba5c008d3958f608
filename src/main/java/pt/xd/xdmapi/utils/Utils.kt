package pt.xd.xdmapi.utils

import android.content.Context
import android.preference.PreferenceManager
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

object Utils {

    /**
     * Applies the language chosen in the settings ("default" keeps the system language)
     * to the resources of the context
     */
    fun setLocale(context: Context) {
        val language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_key_language", "default")

        if (language.isNullOrEmpty() || language == "default") return

        val configuration = context.resources.configuration
        configuration.setLocale(Locale(language))
        context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
    }

    /**
     * Converts dp to pixels of the screen of the context
     */
    fun getDpSize(context: Context, dp: Int): Int {
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }
}

/**
 * Rounds the value half up to the given number of decimals
 */
fun round(value: Double, decimals: Int): Double {
    return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toDouble()
}

/**
 * Writes the number rounded to the given decimals; without keepZeros the trailing zeros are
 * dropped, so 2.0 gives "2" and 1.5 gives "1.5"
 */
fun Double.toString(decimals: Int, keepZeros: Boolean): String {
    val rounded = BigDecimal.valueOf(this).setScale(decimals, RoundingMode.HALF_UP)
    return if (keepZeros) rounded.toPlainString() else rounded.stripTrailingZeros().toPlainString()
}
