/*
 * Builds the server list from the "servers" array of a config JSON, mapping each flag file name to
 * a drawable resource id, and looks servers up by country name.
 */
package cc.vid.vpn.activities

import android.annotation.SuppressLint
import android.content.Context
import org.json.JSONObject

class ServerList() {


    var list: MutableList<ServerItem> = mutableListOf()

    @SuppressLint("DefaultLocale")
    constructor(context: Context, config_json: JSONObject) : this() {

        for (i in 0 until config_json.getJSONArray("servers").length()) {

            val server = config_json.getJSONArray("servers").getJSONObject(i)

            val model = ServerItem()
            model.id = server.getInt("server_id")
            model.type = server.getString("type")
            model.country = server.getString("country_name")
            model.configPath = server.getString("config_path")
            model.ip = server.getString("server_ip")
            // A flag such as "US-East.png" becomes "us_east", the form resource names take. When
            // no drawable has that name, getIdentifier returns 0.
            val code = server.getString("flag").toLowerCase().replace('-', '_').replace(".png", "")
            model.flag = context.resources.getIdentifier(code, "drawable", context.packageName)

            list.add(model)
        }
    }

    fun stringList(): List<String> {
        val stringList: MutableList<String> = mutableListOf()
        for (serverItem in list) {
            stringList.add(serverItem.country)
        }
        return stringList
    }

    /**
     * Returns the first item whose country matches. When none does, it returns a new default item
     * with id 0, so the result is never null.
     */
    fun findByString(string: String): ServerItem {
        for (serverItem in list) {
            if (serverItem.country == string) {
                return serverItem
            }
        }
        return ServerItem()
    }

}
