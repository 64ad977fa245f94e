/*
 * Decides, when a broadcast arrives, whether to start the profile that ProfileManager reports as
 * always-on. onReceive reads the "startwifi" and "startmobil" string settings, which Helper
 * writes, and looks at the network info extra. It launches through launchVPN when the device has
 * just booted, the package was replaced, or the connected network type has its setting at "true".
 * vpn() is checked first, so no launch happens while a tunnel-like interface is up.
 */
package cc.vid.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.text.TextUtils
import android.util.Log
import cc.vid.vpn.activities.Connectivity
import cc.vid.vpn.core.Preferences
import cc.vid.vpn.core.ProfileManager
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

class OnBootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("ReceiveBroad", intent.toString())
        val action = intent.action

        val alwaysOnwifi = Preferences.getDefaultSharedPreferences(context).run {
            getString("startwifi", "")
        }

        val alwaysOnmobil = Preferences.getDefaultSharedPreferences(context).run {
            getString("startmobil", "")
        }

        // Only connectivity broadcasts carry this extra, so for boot and package-replaced
        // broadcasts it is null and the flow goes on to the settings checks.
        val networkInfo = intent.getParcelableExtra<NetworkInfo>(ConnectivityManager.EXTRA_NETWORK_INFO)

        Log.i("ReceiveBroad2", "${networkInfo?.isConnected} $alwaysOnwifi $alwaysOnmobil")
        if (networkInfo != null){
            if (networkInfo.isConnected) {
                Log.i("ReceiveBroadWifi", "${Connectivity.isConnectedWifi(context)}")
                Log.i("ReceiveBroadMobil", "${Connectivity.isConnectedMobile(context)}")
                Log.i("ReceiveBroadVpn", "${vpn()}")
            }else{
                // A broadcast reporting a disconnected network stops here and starts nothing.
                return
            }
        }

        // When both settings are "false", even a boot broadcast stops here.
        if (alwaysOnwifi == "false" && alwaysOnmobil == "false") {
            return
        }

        // Unset settings read as "" and stop here, but one "false" with one empty value passes
        // both checks.
        if (TextUtils.isEmpty(alwaysOnwifi) && TextUtils.isEmpty(alwaysOnmobil)) {
            return
        }

        // Set when the connected network type has auto-start enabled
        var autoStart = false
        if (networkInfo != null && networkInfo.isConnected && alwaysOnwifi == "true" && Connectivity.isConnectedWifi(context)) {
            autoStart = true
        }
        if (networkInfo != null && networkInfo.isConnected && alwaysOnmobil == "true" && Connectivity.isConnectedMobile(context)) {
            autoStart = true
        }

        // Boot and package-replaced actions launch whatever the network type is; for example, with
        // wifi "true" and mobile "false" on a mobile connection, autoStart stays false and a
        // connectivity broadcast starts nothing.
        if ((Intent.ACTION_BOOT_COMPLETED == action
                || "android.intent.action.MY_PACKAGE_REPLACED" == action)
                || autoStart) {

            val bootprofile = ProfileManager.getAlwaysOnVPN(context)

            // A null result from getAlwaysOnVPN means no profile is marked always-on, and nothing
            // is started.
            if (bootprofile != null) {
                if (!vpn()){
                    launchVPN(bootprofile, context)
                }
            }
        }
    }

    private fun launchVPN(bootprofile: VpnProfile, context: Context) {
        val startLW = Intent(Intent.ACTION_MAIN)

        startLW.setClass(context, LaunchVPN::class.java)
        startLW.putExtra("cc.vid.vpn.shortcutProfileUUID", bootprofile.uuidString)
        // A receiver's context is not an Activity, so startActivity needs a new task here.
        startLW.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        startLW.putExtra("cc.vid.vpn.showNoLogWindow", true)

        context.startActivity(startLW)
    }

    // True if an active interface looks like a VPN tunnel
    fun vpn(): Boolean {
        var iface: String? = ""

        try {
            for (intf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (intf.isUp) {
                    // The name is only replaced for interfaces that are up, so a down interface is
                    // tested under the last up interface's name, or "" if none came before it.
                    iface = intf.name
                }

                Log.d("DEBUG", "IFACE NAME: $iface")

                // This is a substring match, so names such as "tun0" or "ppp0" count as a tunnel.
                if (iface!!.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true
                }
            }
        } catch (e1: SocketException) {
            // If the interfaces can't be listed, the method falls through and reports false.
            e1.printStackTrace()
        }

        return false
    }
}
