/*
 * Sends a username and password as form fields of a Volley string request, and passes the response
 * and error callbacks straight through to StringRequest.
 */
package cc.vid.vpn.activities

import android.content.SharedPreferences
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

open class AuthStringRequest(
        private val activity: SplashActivity,
        private val username: String,
        private val password: String,
        private val url: String,
        private val prefs: SharedPreferences,
        method: Int,
        super_url:String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
) : StringRequest(method, super_url, listener, errorListener) {

    /**
     * Volley builds the body of a POST or PUT request from getParams, so the two credentials go
     * out as url-encoded form fields rather than in the query string.
     */
    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["username"] = username
        params["password"] = password

        return params
    }
}
