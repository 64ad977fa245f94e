/*
 * Chooses the first screen. With saved credentials, it posts them to the auth endpoint and opens
 * MainActivity with the response as an extra. Without credentials, or when the request fails, it
 * opens LoginActivity.
 */
package cc.vid.vpn.activities

import android.content.Intent
import android.os.Bundle
import android.view.Window
import cc.vid.vpn.R
import cc.vid.vpn.core.Preferences
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import org.json.JSONObject

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature must be called before setContentView, which is why the layout is
        // set last.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.splash_layout)


        val prefs = Preferences.getDefaultSharedPreferences(this)

        // Missing keys default to empty strings, so an absent username or password skips the
        // network call and goes straight to login.
        val username = prefs.getString("username", "")
        val password = prefs.getString("password", "")

        if ((username != "") && (password != "")) {

            val queue = Volley.newRequestQueue(this)
            val url = "https://api-host.example/api/v1/authdesktop"
            val stringRequest = object : AuthStringRequest(
                    this@SplashActivity,
                    username,
                    password,
                    url,
                    prefs,
                    Request.Method.POST,
                    url,
                    Response.Listener<String> { response_authorization ->
                        if (JSONObject(response_authorization).getInt("status") != 200) {
                            // A body status other than 200 counts as a failed login even when the
                            // HTTP call succeeded. A body that is not JSON, or has no status
                            // field, makes JSONObject or getInt throw here.
                            startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                        } else {
                            val intent = Intent(this@SplashActivity, MainActivity::class.java)
                            // The raw response text is passed on unparsed under CONFIG_JSON for
                            // MainActivity to read.
                            intent.putExtra("CONFIG_JSON", response_authorization)
                            prefs.edit().putString("username", username).putString("password", password).apply()
                            startActivity(intent)
                        }
                    },
                    Response.ErrorListener {
                        // Network and HTTP errors also fall back to the login screen.
                        startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                    }) {}

            queue.add(stringRequest)

        } else {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }
    }
}
