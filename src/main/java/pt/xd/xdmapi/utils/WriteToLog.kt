/*
 * Writes dated text lines, and exception stack traces through the same path, to a log file.
 */
package pt.xd.xdmapi.utils

import android.content.Context
import android.util.Log

import java.io.File
import java.io.IOException
import java.util.Date

/**
 * Appends lines to log.txt in the app's files folder
 */
object WriteToLog {

    fun text(context: Context, text: String) {
        try {
            File(context.filesDir, "log.txt").appendText("${Date()} $text\n")
        } catch (e: IOException) {
            // A failed write is only printed, so logging never throws IOException to callers.
            e.printStackTrace()
        }
    }

    fun exception(context: Context, e: Exception) {
        text(context, Log.getStackTraceString(e))
    }
}
