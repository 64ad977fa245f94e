package cc.vid.vpn

import android.content.SharedPreferences
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cc.vid.vpn.activities.MainActivity
import cc.vid.vpn.activities.SingletonClassApp
import cc.vid.vpn.core.Preferences
import cc.vid.vpn.core.ProfileManager
import cc.vid.vpn.stubs.Host
import cc.vid.vpn.stubs.SignInServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the app in a fresh host with the sign-in stand-in, and reaches into its main screen. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val host = Host()
    protected val prefs: SharedPreferences = Preferences.getDefaultSharedPreferences(host.app)
    protected val main get() = host.activity as MainActivity
    protected val adapter get() = main.findViewById<RecyclerView>(R.id.main_activity_recyclerView).adapter as MainActivity.Adapter

    /** A new process starts with the app's shared state unset; Robolectric keeps it between tests. */
    @Before
    fun freshApp() {
        SignInServer.start()
        SingletonClassApp.getInstance().apply { connectingToast = 0; noAccessToast = 0; isStart = false; isRestart = false; server_name = "" }
        // Setting the static instance to null by reflection makes the next getInstance build a new
        // ProfileManager and reload the saved profiles.
        ProfileManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun close() = host.close()

    /** Signs in with saved credentials from the launcher, as a returning user does. */
    protected fun signedIn(settings: SharedPreferences.Editor.() -> Unit = {}): MainActivity {
        prefs.edit().putString("username", "demo").putString("password", "demo-pass").apply(settings).commit()
        host.start()
        // Waits for the main screen and a non-empty adapter connectionStatus, so tests begin once
        // a status is known.
        host.runUntil { host.activity is MainActivity && adapter.connectionStatus != "" }
        return main
    }

    /**
     * Gives null, and so fails at !!, for a row that is not currently laid out.
     */
    protected fun row(position: Int): View =
        main.findViewById<RecyclerView>(R.id.main_activity_recyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    protected fun text(position: Int, id: Int) = row(position).findViewById<TextView>(id).text.toString()
    protected fun status() = text(0, R.id.connection_status)
    protected fun connect() = row(0).findViewById<View>(R.id.connect_button).performClick()

    protected fun waitConnected() = assertTrue(host.runUntil(15) { status() == main.getString(R.string.connection_established) })

    protected fun connectAndWait() {
        connect()
        waitConnected()
    }
}
