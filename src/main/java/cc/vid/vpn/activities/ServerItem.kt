package cc.vid.vpn.activities

class ServerItem {
    var id: Int = 0
    var type: String = ""
    var country: String = ""
    var configPath: String = ""
    var ping: Int = 1
    var ip: String = ""
    var flag: Int = 0


}
