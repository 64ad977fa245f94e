/*
 * getInstance always returns the one companion instance, built eagerly, so every caller shares the
 * same mutable fields, and nothing here keeps them past the process.
 */
package cc.vid.vpn.activities

/**
 * App-wide state shared by MainActivity, its listeners and the settings screen.
 */
class SingletonClassApp private constructor() {
    var server_name: String = ""
    var server_flag: Int = 0
    var isStart: Boolean = false
    var isRestart: Boolean = false
    var connectingToast: Int = 0
    var noAccessToast: Int = 0
    var date_time: String = ""
    var user_name: String = ""
    var uuid: String = ""

    companion object {
        private val instance = SingletonClassApp()

        fun getInstance(): SingletonClassApp = instance
    }
}
