package cc.vid.vpn

import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Vibrator
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatRadioButton
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import cc.vid.vpn.activities.LoginActivity
import cc.vid.vpn.activities.MainActivity
import cc.vid.vpn.activities.SettingsActivity
import cc.vid.vpn.core.ConnectionStatus
import cc.vid.vpn.core.IOpenVPNServiceInternal
import cc.vid.vpn.core.ProfileManager
import cc.vid.vpn.core.VpnStatus
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    private fun radio(id: Int) = row(2).findViewById<AppCompatRadioButton>(id)
    private fun icon(position: Int) = shadowOf(row(position).findViewById<ImageView>(R.id.connection_quality_image).drawable).createdFromResId

    @Test
    fun mainScreenShowsAccountAndRestoredSelection() {
        // Restores the DOUBLE filter and its first server, as an earlier connect would have saved
        // them.
        signedIn { putInt("previousFilter", MainActivity.FilterType.DOUBLE.ordinal).putInt("previousServer", 0) }
        val end = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2030-12-31 23:59:59")!!.time
        assertEquals("250.5", text(0, R.id.balance))
        // Whole days left, truncated: with 10.5 days remaining the row shows 10.
        assertEquals(((end - System.currentTimeMillis()) / 86_400_000).toString(), text(0, R.id.subscription))
        assertEquals("Финляндия", text(1, R.id.server_name))
        assertTrue(radio(R.id.doubleRadioButton).isChecked)
        // Three fixed rows plus the single DOUBLE server.
        assertEquals(4, adapter.itemCount)
        assertEquals("Финляндия", text(3, R.id.server_name))
    }

    @Test
    fun restoredServerBeyondTheListShowsNoneAndConnectsNothing() {
        signedIn { putInt("previousServer", 5) }
        assertEquals("", text(1, R.id.server_name))
        connect()
        // A never-true condition makes this a one-second wait, giving any connection time to start
        // before the status is read.
        host.runUntil(1) { false }
        assertEquals(main.getString(R.string.connection_not_established), status())
    }

    @Test
    fun filterShowsOneTypeAndSelectsItsFirstServer() {
        signedIn { putInt("previousServer", 1) }
        assertEquals("Нидерланды", text(1, R.id.server_name))
        // The mask filter has one server, so the list shrinks to four rows and the selection moves
        // to that server.
        radio(R.id.maskRadioButton).performClick()
        host.runUntil { adapter.itemCount == 4 }
        assertEquals("Швеция", text(3, R.id.server_name))
        assertEquals("Швеция", text(1, R.id.server_name))
        assertTrue(radio(R.id.maskRadioButton).isChecked)
    }

    @Test
    fun selectingAServerMovesSelectionAndMarker() {
        signedIn()
        row(4).performClick()
        host.runUntil { text(1, R.id.server_name) == "Нидерланды" }
        assertEquals("Нидерланды", text(1, R.id.server_name))
        // The point marker follows the selection: shown on the tapped row, hidden on the one
        // selected before.
        assertEquals(View.VISIBLE, row(4).findViewById<View>(R.id.image_point_server).visibility)
        assertEquals(View.GONE, row(3).findViewById<View>(R.id.image_point_server).visibility)
    }

    @Test
    fun connectStartsTheSelectedServersProfile() {
        signedIn()
        connect()
        assertTrue(host.runUntil { adapter.connectionStatus == "CONNECTING" })
        waitConnected()
        assertEquals("127.0.0.2", text(1, R.id.ip_address))
        // Under a minute connected shows no hours part and zero minutes, after a leading space.
        assertEquals(" 0 минут", text(1, R.id.connection_time))
        // Connecting stored a profile under this name, holding the server from the downloaded
        // config.
        val profile = ProfileManager.getInstance(main).getProfileByName("demo-1")
        assertEquals("127.0.0.2", profile.mServerName)
        // The connected profile's uuid is saved as the always-on profile, which OnBootReceiverTest
        // relies on.
        assertEquals(profile.uuidString, prefs.getString("alwaysOnVpn", null))
        assertTrue(prefs.contains("previousFilter") && prefs.contains("previousServer"))
        assertEquals(LaunchVPN::class.java.name, host.started.last().component!!.className)
    }

    private fun timerThreads() = Thread.getAllStackTraces().keys.count { it.name == "UpdateTimeInHolder" }

    @Test
    fun connectedTimeRefreshKeepsOneTimerThatStopsWithTheScreen() {
        signedIn()
        connectAndWait()
        // Rebinding the rows three times, with the looper run after each, must still leave only
        // one timer thread.
        repeat(3) { adapter.notifyDataSetChanged(); host.runUntil(0) { false } }
        assertTrue(host.runUntil(2) { timerThreads() == 1 })
        // Closing the host ends the screen, and the timer thread must stop within two seconds.
        host.close()
        assertTrue(host.runUntil(2) { timerThreads() == 0 })
    }

    @Test
    fun connectWhileConnectingWarnsOnce() {
        signedIn()
        connect()
        host.runUntil { adapter.connectionStatus == "CONNECTING" }
        // Two more taps while connecting give one warning toast in all, together with a 250 ms
        // vibration.
        connect()
        connect()
        assertEquals("Подключение не установлено", ShadowToast.getTextOfLatestToast())
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(250L, shadowOf(main.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
    }

    @Test
    fun disconnectAsksThenStops() {
        signedIn()
        connectAndWait()
        connect()
        // The start flag is cleared as soon as disconnect is tapped, before the dialog is
        // answered.
        assertEquals("false", prefs.getString("start", null))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.runUntil { status() == main.getString(R.string.connection_not_established) }
        assertEquals(main.getString(R.string.connection_not_established), status())
    }

    @Test
    fun tappingAnotherServerWhileConnectedRestartsOnIt() {
        signedIn()
        connectAndWait()
        // Tapping another server while connected reconnects to it and shows that server's remote
        // address.
        row(4).performClick()
        assertTrue(host.runUntil(15) {
            status() == main.getString(R.string.connection_established) && text(1, R.id.ip_address) == "127.0.0.3"
        })
        assertEquals("Нидерланды", text(1, R.id.server_name))
    }

    @Test
    fun failedDownloadOnSwitchIsReported() {
        signedIn()
        connectAndWait()
        // Points the second server's config at an address the test expects to fail, so switching
        // to that row while connected must report the error.
        adapter.getServerListByFilter()[1].configPath = "https://127.0.0.1/config/99"
        row(4).performClick()
        assertTrue(host.runUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(main.getString(R.string.config_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun screenFollowsTheEnginesStates() {
        signedIn()
        // Each state goes straight into VpnStatus with its level, bypassing the service.
        // CONNECTING and AUTH both show the connecting text. Server details show only while
        // connected, and filters can change only while disconnected.
        for ((state, level) in listOf("CONNECTING" to ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
                "AUTH" to ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, "CONNECTED" to ConnectionStatus.LEVEL_CONNECTED,
                "DISCONNECTED" to ConnectionStatus.LEVEL_NOTCONNECTED)) {
            VpnStatus.updateStateString(state, "SUCCESS,10.8.0.2,127.0.0.2,1194,,", 0, level)
            val shown = main.getString(when (state) {
                "CONNECTED" -> R.string.connection_established
                "DISCONNECTED" -> R.string.connection_not_established
                else -> R.string.connecting
            })
            host.runUntil { status() == shown }
            assertEquals(shown, status())
            assertEquals(if (state == "CONNECTED") View.VISIBLE else View.GONE,
                row(1).findViewById<View>(R.id.current_server_info_layout).visibility)
            assertEquals(state == "DISCONNECTED", radio(R.id.singleRadioButton).isEnabled)
        }
    }

    private fun pingsDone() {
        val done = CountDownLatch(1)
        // SERIAL_EXECUTOR runs one task at a time in submission order, so this task, and the
        // latch, run only after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
        assertTrue(done.await(30, TimeUnit.SECONDS))
        // The main looper then runs what those tasks posted back, such as onPostExecute results.
        host.runUntil(0) { false }
    }

    @Test
    fun pingsSetEachRowsQualityIcon() {
        signedIn()
        pingsDone()
        // Single servers are the default filter, shown from row 3 in list order.
        for ((index, server) in main.serverList.list.filter { it.type == "single" }.withIndex()) {
            assertTrue(server.ping > 0)
            // A ping up to 80 gives the best icon, up to 150 the middle one, and anything higher
            // the lowest.
            assertEquals(if (server.ping <= 80) R.drawable.ic_con_q_3 else if (server.ping <= 150) R.drawable.ic_con_q_2
                else R.drawable.ic_con_q_1, icon(3 + index))
        }
    }

    @Test
    fun qualityIconFollowsPingBands() {
        signedIn()
        pingsDone()
        // The edges of each band, plus 0, which is not read as fast and gives the lowest icon.
        for ((ping, expected) in listOf(1 to R.drawable.ic_con_q_3, 80 to R.drawable.ic_con_q_3, 81 to R.drawable.ic_con_q_2,
                150 to R.drawable.ic_con_q_2, 151 to R.drawable.ic_con_q_1, 0 to R.drawable.ic_con_q_1)) {
            main.serverList.list[0].ping = ping
            adapter.notifyDataSetChanged()
            host.runUntil(0) { false }
            assertEquals("ping $ping", expected, icon(3))
        }
    }

    @Test
    fun connectedRowShowsAddressFromMessageAndElapsedTimeInWords() {
        signedIn()
        // The shown address is picked by field position. One extra field shifts it onto the port,
        // and too few fields show nothing.
        for ((message, address) in listOf("SUCCESS,10.8.0.2,127.0.0.9,1194,," to "127.0.0.9",
                "SUCCESS,10.8.0.2,127.0.0.9,1194,,,extra" to "1194", "SUCCESS,10.8.0.2" to "")) {
            VpnStatus.updateStateString("CONNECTED", message, 0, ConnectionStatus.LEVEL_CONNECTED)
            host.runUntil(0) { false }
            assertEquals(address, text(1, R.id.ip_address))
        }
        // Word forms: 1 takes час and минута, 2 to 4 take часа and минуты, 0 and 5 up take часов
        // and минут. With no hours, only the minutes show, after a space. For example, 244 minutes
        // is 4 hours 4 minutes.
        for ((minutes, words) in listOf(61 to "1 час 1 минута", 244 to "4 часа 4 минуты", 300 to "5 часов 0 минут",
                2 to " 2 минуты")) {
            // The listed minutes plus half a minute; the expected words count only the whole
            // minutes.
            val connectedAt = System.currentTimeMillis() - minutes * 60_000L - 30_000L
            // Replaces the bound service with one that reports this connect time.
            main.mService = object : IOpenVPNServiceInternal {
                override fun stopVPN(replaceConnection: Boolean) = true
                override fun getConnectTime() = connectedAt
            }
            adapter.notifyDataSetChanged()
            host.runUntil(0) { false }
            assertEquals(words, text(1, R.id.connection_time))
        }
    }

    @Test
    fun settingsShowUserSwitchesAndSignOut() {
        signedIn()
        row(0).findViewById<View>(R.id.btn_setting).performClick()
        host.runUntil { host.activity is SettingsActivity }
        val settings = host.activity!!
        assertEquals("demo", settings.findViewById<TextView>(R.id.user_name).text.toString())
        assertEquals("Подписка до 31.12.2030", settings.findViewById<TextView>(R.id.date_time).text.toString())
        // Every switch starts off, since no flag is saved, so one click must store "true" under
        // its key.
        for ((id, key) in listOf(R.id.start_switch to "start", R.id.wifi_switch to "startwifi", R.id.mobile_switch to "startmobil")) {
            settings.findViewById<CompoundButton>(id).performClick()
            assertEquals(key, "true", prefs.getString(key, null))
        }
        settings.findViewById<Button>(R.id.sign_out).performClick()
        host.runUntil { host.activity is LoginActivity }
        assertTrue(host.activity is LoginActivity)
        assertNull(prefs.getString("username", null))
    }

    @Test
    fun startFlagConnectsOnceOnLaunch() {
        signedIn { putString("start", "true") }
        waitConnected()
        // One more second of running must not start a second LaunchVPN.
        host.runUntil(1) { false }
        assertEquals(1, host.started.count { it.component!!.className == LaunchVPN::class.java.name })
    }
}
