/*
 * Reports whether the device's active network is connected and is of one type, Wi-Fi or mobile.
 * With no active network, or one not connected, both checks give false.
 */
package cc.vid.vpn.activities

import android.content.Context
import android.net.ConnectivityManager

object Connectivity {

    fun isConnectedWifi(context: Context): Boolean = isConnected(context, ConnectivityManager.TYPE_WIFI)

    fun isConnectedMobile(context: Context): Boolean = isConnected(context, ConnectivityManager.TYPE_MOBILE)

    private fun isConnected(context: Context, type: Int): Boolean {
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return info != null && info.isConnected && info.type == type
    }
}
