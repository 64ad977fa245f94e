/*
 * Wraps the default shared preferences so each setting is read or written under a fixed key,
 * always as a String. Setters use apply(), so the new value can be read at once while the disk
 * write happens in the background. Getters return "" when a key was never set or has been removed.
 * OnBootReceiver reads "startwifi" and "startmobil", and LoginActivity reads and writes "username"
 * and "password".
 */
package cc.vid.vpn.activities

import android.content.Context
import cc.vid.vpn.core.Preferences

class Helper() {

    fun getLogin(conext: Context): String? {
        return Preferences.getDefaultSharedPreferences(conext).run {
            getString("username", "")
        }
    }

    fun setVpnProfile(conext: Context, uuid: String) {
        val prefs = Preferences.getDefaultSharedPreferences(conext)
        prefs.edit()
            .putString("vpnProfile", uuid)
            .apply()
    }

    fun clearUser(conext: Context) {
        val prefs = Preferences.getDefaultSharedPreferences(conext)
        // Passing null to putString removes the key, so getLogin afterwards returns "" and the
        // login screen shows an empty username.
        prefs.edit()
            .putString("username",null)
            .putString("password",null)
            .apply()
    }

    fun setStartStatus(conext: Context, status: String){
        val prefs = Preferences.getDefaultSharedPreferences(conext)
        prefs.edit()
            .putString("start", status)
            .apply()
    }

    /**
     * Returns whatever status string setStartStatus last stored, or "" before the first call.
     */
    fun getStartStatus(conext: Context): String? {
        return Preferences.getDefaultSharedPreferences(conext).run {
            getString("start", "")
        }
    }

    fun setStartConWifi(conext: Context, status: String){
        val prefs = Preferences.getDefaultSharedPreferences(conext)
        prefs.edit()
            .putString("startwifi", status)
            .apply()
    }

    fun getStartConwifi(conext: Context): String? {
        return Preferences.getDefaultSharedPreferences(conext).run {
            getString("startwifi", "")
        }
    }

    fun setStartConMobil(conext: Context, status: String){
        val prefs = Preferences.getDefaultSharedPreferences(conext)
        prefs.edit()
            .putString("startmobil", status)
            .apply()
    }

    fun getStartConMobil(conext: Context): String? {
        return Preferences.getDefaultSharedPreferences(conext).run {
            getString("startmobil", "")
        }
    }
}
