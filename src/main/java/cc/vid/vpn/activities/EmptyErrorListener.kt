package cc.vid.vpn.activities

import com.android.volley.Response
import com.android.volley.VolleyError

internal object EmptyErrorListener : Response.ErrorListener {
    /**
     * Failed config downloads are ignored: no profile is added and nothing starts.
     */
    override fun onErrorResponse(error: VolleyError) {}
}
