/*
 * Shows the login screen, sends the entered credentials to the login endpoint and opens
 * MainActivity on success. On create it fills the username field from preferences and sets up one
 * Volley queue. Each click on the connect button adds a form POST to that queue. The JSON reply's
 * "status" field decides the outcome. A value of 200 saves the credentials and passes the raw
 * reply to MainActivity as "CONFIG_JSON". Any other value shows an auth-failure toast, and a
 * transport or HTTP error shows the error message. Two text links open web pages in the browser.
 */
package cc.vid.vpn.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import cc.vid.vpn.R
import cc.vid.vpn.core.Preferences
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import java.util.HashMap

class LoginActivity : BaseActivity() {

    var url = "https://service.example/api/v1/authdesktop"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.login_activity)

        val prefs = Preferences.getDefaultSharedPreferences(this)

        val username = findViewById<TextInputEditText>(R.id.username)

        // Shows "" when no username is stored, for example after Helper.clearUser.
        username.setText(prefs.getString("username", ""))

        // Created once in onCreate and shared by every click, so repeated clicks queue separate
        // requests.
        val queue = Volley.newRequestQueue(this)

        val button = findViewById<Button>(R.id.connect_button)
        button.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val usr = findViewById<TextInputEditText>(R.id.username)
                // The field texts are copied into strings when the button is clicked. getParams
                // and the success listener use those copies, so edits made while the request is
                // pending don't change it.
                val username = "${usr.text}"
                val pas = findViewById<TextInputEditText>(R.id.password)

                val password = "${pas.text}"

                val postRequest: StringRequest = object : StringRequest(Request.Method.POST, url,
                    Response.Listener<String> { response ->
                        val jsonObject = JSONObject(response)
                        // Volley calls this listener only for successful HTTP responses, so login
                        // failure depends on the "status" value in the body. A missing "status" or
                        // a non-JSON body makes the JSON calls throw.
                        if (jsonObject.getInt("status") != 200) {
                            Toast.makeText(this@LoginActivity,R.string.state_auth_failed, Toast.LENGTH_SHORT).show()
                        } else {
                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            // MainActivity receives the whole response text, not only selected
                            // fields.
                            intent.putExtra("CONFIG_JSON",response)
                            val prefs = Preferences.getDefaultSharedPreferences(this@LoginActivity)
                            // Credentials are stored only after the server reports status 200.
                            prefs.edit()
                                .putString("username",username)
                                .putString("password",password)
                                .apply()
                            startActivity(intent)
                        }
                    },
                    Response.ErrorListener { error ->
                        Toast.makeText(this@LoginActivity, error.message, Toast.LENGTH_SHORT).show()
                    }
                ) {
                    // Volley form-encodes this map into the POST body.
                    override fun getParams(): Map<String, String> {
                        val params: MutableMap<String, String> = HashMap()
                        params["username"] = username
                        params["password"] = password
                        return params
                    }
                }
                // The request runs off the main thread, and Volley delivers both listeners back on
                // the main thread, so the Toast and startActivity calls there are made on the UI
                // thread.
                queue.add(postRequest);
            }
        })
        val rs = findViewById<TextView>(R.id.lost_password)
        rs.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // ACTION_VIEW with a web Uri hands the page to the browser, outside the app.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/lk/request-password-reset"))
                startActivity(browserIntent)
            }
        })

        val signup = findViewById<TextView>(R.id.sign_up)
        signup.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Same browser hand-off as the password-reset link, for account sign-up.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/lk/signup"))
                startActivity(browserIntent)
            }
        })
    }
}
