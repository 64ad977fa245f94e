/*
 * Handles a click on a server row by switching the connection to that server. It maps the row
 * position to a server index, stops any running VPN, records the server's country in shared app
 * state, then downloads that server's config with a one-off Volley queue. On success the text is
 * parsed into a profile, named for the server and user, given the adapter's credentials, saved
 * through the profile manager and started; on failure a short toast is shown.
 */
package cc.vid.vpn.activities

import android.content.Context
import android.view.View
import android.widget.Toast
import cc.vid.vpn.R
import cc.vid.vpn.core.ConfigParser
import cc.vid.vpn.core.ProfileManager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.io.StringReader

internal class ServerReconnectListener(private val adapter: MainActivity.Adapter, private val position: Int, private val holder: MainActivity.Adapter.ViewHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        // Server rows begin at adapter position 3, so position 3 selects server index 0.
        adapter.currentSelectedServer = position - 3
        adapter.notifyItemChanged(1)
        adapter.activity.mService?.stopVPN(false)
        SingletonClassApp.getInstance().isRestart = true
        SingletonClassApp.getInstance().server_name = (adapter.getServerListByFilter()[adapter.currentSelectedServer]).country

        val fileUrl = (adapter.getServerListByFilter()[adapter.currentSelectedServer]).configPath

        val queue = Volley.newRequestQueue(holder.itemView.context)
        val request = StringRequest(Request.Method.GET, fileUrl,
                Response.Listener { ovpn ->
                    val cp = ConfigParser()
                    cp.parseConfig(StringReader(ovpn))
                    val vp = cp.convertProfile()
                    vp.mName = adapter.getServerListByFilter()[adapter.currentSelectedServer].getVpnServerName(adapter.username)
                    vp.mUsername = adapter.username
                    vp.mPassword = adapter.password

                    val ctx: Context = holder.itemView.context

                    adapter.getPM(ctx).addProfile(vp)
                    adapter.getPM(ctx).saveProfileList(ctx)
                    adapter.getPM(ctx).saveProfile(ctx, vp)
                    adapter.startVPN(ctx, ProfileManager.get(ctx, vp.uuidString))

                },
                Response.ErrorListener { Toast.makeText(holder.itemView.context, R.string.config_failed, Toast.LENGTH_SHORT).show() }
        )
        // Stops the per-click queue once its request finishes, whether it succeeded or failed.
        queue.addRequestFinishedListener<String> { queue.stop() }
        queue.add(request)
    }
}
