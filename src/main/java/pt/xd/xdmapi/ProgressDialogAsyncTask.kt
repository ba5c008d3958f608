package pt.xd.xdmapi

/**
 * Keeps the progress lines that a socket task reports while it works
 */
class ProgressDialogAsyncTask {
    // The line being worked on; the task adds it with addMessage when it is done
    var temporaryMessage: String = ""
    val messages = ArrayList<String>()

    fun addMessage(message: String) {
        messages.add(message)
    }
}
