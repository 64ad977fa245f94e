/*
 * Handles a click on a server row by selecting that server and connecting to it. It follows the
 * same path as the reconnect handler, storing the choice in the adapter and shared app state and
 * fetching the config with a one-off Volley queue, but it does not stop a running VPN first and
 * does not set the profile name. The parsed profile takes the adapter's credentials, is saved
 * through the profile manager, then fetched back by UUID and started.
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

internal class ServerSelectListener(private val adapter: MainActivity.Adapter, private val position: Int, private val holder: MainActivity.Adapter.ViewHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        // Position 3 is the first server row, so it maps to server index 0.
        adapter.currentSelectedServer = position - 3
        adapter.notifyItemChanged(1)
        SingletonClassApp.getInstance().isRestart = true
        SingletonClassApp.getInstance().server_name = (adapter.getServerListByFilter()[adapter.currentSelectedServer]).country

        val fileUrl = (adapter.getServerListByFilter()[adapter.currentSelectedServer]).configPath

        val queue = Volley.newRequestQueue(holder.itemView.context)
        val request = StringRequest(Request.Method.GET, fileUrl,
                Response.Listener { ovpn ->
                    val cp = ConfigParser()
                    cp.parseConfig(StringReader(ovpn))
                    val vp = cp.convertProfile()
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
        queue.addRequestFinishedListener<String> { queue.stop() }
        queue.add(request)

    }
}
