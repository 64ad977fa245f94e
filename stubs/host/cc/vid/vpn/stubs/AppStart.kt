/*
 * The app's start under Robolectric, its host here, with the sign-in stand-in running:
 *   mvn -q test -Dtest=AppStart [-Dusername=... -Dpassword=...]
 * It starts the launcher activity, types the username and password into the sign-in form when
 * given and the form shows, and prints the screen it arrives at.
 */
package cc.vid.vpn.stubs

import android.widget.Button
import android.widget.EditText
import cc.vid.vpn.R
import cc.vid.vpn.activities.LoginActivity
import cc.vid.vpn.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        SignInServer.start()
        val host = Host()
        host.start()
        host.runUntil { host.activity !is SplashActivity }
        val username = System.getProperty("username")
        val login = host.activity
        if (username != null && login is LoginActivity) {
            login.findViewById<EditText>(R.id.username).setText(username)
            login.findViewById<EditText>(R.id.password).setText(System.getProperty("password", ""))
            login.findViewById<Button>(R.id.connect_button).performClick()
            host.runUntil { host.activity !is LoginActivity }
        }
        host.runUntil(2) { false }
        println(host.screen())
    }
}
