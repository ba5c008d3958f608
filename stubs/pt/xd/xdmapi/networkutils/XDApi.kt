// Stand-in for the maker's cloud registration service (a sign-in service that cannot be had here).
// It only keeps the configurations it was given.
package pt.xd.xdmapi.networkutils

import pt.xd.xdmapi.entities.myxd.MyXDMobileId

object XDApi {

    val apiClient = ApiClient()

    class ApiClient {
        val configurations: MutableList<MyXDMobileId> = mutableListOf()

        fun addConfiguration(configuration: MyXDMobileId) {
            synchronized(configurations) {
                configurations.add(configuration)
            }
        }
    }
}
