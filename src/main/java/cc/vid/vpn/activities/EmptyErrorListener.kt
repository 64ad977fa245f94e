package cc.vid.vpn.activities

import com.android.volley.Response
import com.android.volley.VolleyError

internal object EmptyErrorListener : Response.ErrorListener {
    /**
     * A failed request is ignored: nothing is added and nothing starts.
     */
    override fun onErrorResponse(error: VolleyError) {}
}
