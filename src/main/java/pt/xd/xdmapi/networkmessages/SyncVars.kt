package pt.xd.xdmapi.networkmessages

import pt.xd.xdmapi.entities.MobileException

/**
 * Shared by the socket tasks of one sync: neededRuns is raised before each task is started and
 * countRuns when each one ends
 */
object SyncVars {
    var neededRuns = 0
    var countRuns = 0
    var error: MobileException? = null
    // Set by shouldAbort: the remaining tasks of the sync skip the network step
    var aborted = false

    fun shouldAbort() {
        aborted = true
    }
}
