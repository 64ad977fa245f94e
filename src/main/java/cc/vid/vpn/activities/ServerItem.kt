/*
 * Holds one server's parsed fields. The default values are what a lookup returns when no server is
 * found.
 */
package cc.vid.vpn.activities

class ServerItem {
    var id: Int = 0
    var type: String = ""
    var country: String = ""
    var configPath: String = ""
    var ping: Int = 1
    var ip: String = ""
    var flag: Int = 0

    /** The name this server's VPN profile is stored under for the given login. */
    fun getVpnServerName(login: String): String = "$login-$id"

}
