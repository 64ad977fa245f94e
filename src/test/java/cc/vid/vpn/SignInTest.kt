package cc.vid.vpn

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cc.vid.vpn.activities.LoginActivity
import cc.vid.vpn.activities.MainActivity
import cc.vid.vpn.activities.SplashActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class SignInTest : AppTest() {
    /**
     * The last started intent, which after launch is where the splash screen sent the user.
     */
    private fun opened(): Intent = host.started.last()

    private fun launchWithSaved(username: String, password: String): Intent {
        prefs.edit().putString("username", username).putString("password", password).commit()
        host.start()
        host.runUntil { host.activity !is SplashActivity }
        return opened()
    }

    @Test
    fun launchWithoutSavedCredentialsOpensLogin() {
        host.start()
        host.runUntil { host.activity is LoginActivity }
        assertEquals(LoginActivity::class.java.name, opened().component!!.className)
        assertEquals("Войти", host.activity!!.findViewById<Button>(R.id.connect_button).text)
    }

    @Test
    fun launchSignsInWithSavedCredentials() {
        val main = launchWithSaved("demo", "demo-pass")
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(200, JSONObject(main.getStringExtra("CONFIG_JSON")!!).getInt("status"))

        // A wrong saved password sends the user back to the login form.
        assertEquals(LoginActivity::class.java.name, launchWithSaved("demo", "wrong").component!!.className)
    }

    private fun submit(username: String, password: String): LoginActivity {
        val login = host.activity as LoginActivity
        login.findViewById<EditText>(R.id.username).setText(username)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.connect_button).performClick()
        return login
    }

    @Test
    fun loginFormSignsIn() {
        // An empty saved password sends launch to the login form, yet the username is still filled
        // in.
        prefs.edit().putString("username", "demo").putString("password", "").commit()
        host.start()
        host.runUntil { host.activity is LoginActivity }
        assertEquals("demo", host.activity!!.findViewById<EditText>(R.id.username).text.toString())

        submit("demo", "wrong")
        host.runUntil { ShadowToast.getLatestToast() != null }
        assertEquals(host.app.getString(R.string.state_auth_failed), ShadowToast.getTextOfLatestToast())
        // A refused password leaves the saved one as it was.
        assertEquals("", prefs.getString("password", null))

        submit("demo", "demo-pass")
        host.runUntil { host.activity is MainActivity }
        assertEquals(200, JSONObject(opened().getStringExtra("CONFIG_JSON")!!).getInt("status"))
        assertEquals("demo-pass", prefs.getString("password", null))
    }

    @Test
    fun lostPasswordAndSignUpOpenTheBrowser() {
        host.start()
        host.runUntil { host.activity is LoginActivity }
        for ((view, address) in listOf(R.id.lost_password to "https://service.example/lk/request-password-reset",
                R.id.sign_up to "https://service.example/lk/signup")) {
            host.activity!!.findViewById<TextView>(view).performClick()
            // Waits for an intent that carries a URI.
            host.runUntil { host.started.last().data != null }
            assertEquals(Intent.ACTION_VIEW, host.started.last().action)
            assertEquals(address, host.started.last().dataString)
        }
    }
}
