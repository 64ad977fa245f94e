/*
 * Checks what the boot and connectivity broadcasts start once a connection has stored an always-on
 * profile. A LaunchVPN for that profile is started when the active network is connected and the
 * switch for its type, startwifi or startmobil, is "true"; in the other cases shown, nothing is
 * started. Each case sets both switches, clears the record of started intents, sends the broadcast
 * and runs the looper once.
 */
package cc.vid.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

class OnBootReceiverTest : AppTest() {
    private val boot = Intent(Intent.ACTION_BOOT_COMPLETED)

    /** Connects once, which stores the always-on profile, then ends the app. */
    @Before
    fun connectOnce() {
        signedIn()
        connectAndWait()
        host.close()
    }

    private fun network(type: Int, connected: Boolean): Intent {
        val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        // DetailedState has a value of the same name for both states used here.
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name), type, 0, true, state)
        // The state is set as the active network and is also sent as the broadcast's extra.
        shadowOf(host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(info)
        return Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info)
    }

    private fun receive(wifi: String?, mobile: String?, intent: Intent): List<Intent> {
        prefs.edit().putString("startwifi", wifi).putString("startmobil", mobile).commit()
        host.started.clear()
        host.app.sendBroadcast(intent)
        host.runUntil(0) { false }
        return host.started.toList()
    }

    @Test
    fun bootOrASwitchedOnNetworkLaunchesTheAlwaysOnProfile() {
        // network() runs while the list is built, so the connected mobile network is already
        // active when the boot intent is sent.
        for (intent in listOf(boot, network(ConnectivityManager.TYPE_MOBILE, connected = true))) {
            val launched = receive("false", "true", intent).single()
            assertEquals(LaunchVPN::class.java.name, launched.component!!.className)
            assertEquals(prefs.getString("alwaysOnVpn", null), launched.getStringExtra("cc.vid.vpn.shortcutProfileUUID"))
        }
    }

    @Test
    fun nothingStartsWithoutASwitchOnForAConnectedNetwork() {
        assertEquals(listOf<Intent>(), receive(null, null, boot))
        assertEquals(listOf<Intent>(), receive("false", "false", boot))
        assertEquals(listOf<Intent>(), receive("true", "true", network(ConnectivityManager.TYPE_WIFI, connected = false)))
        assertEquals(listOf<Intent>(), receive("false", "true", network(ConnectivityManager.TYPE_WIFI, connected = true)))
    }
}
