/*
 * Toggles the VPN from a server row's connect button. A tap while connected or waiting for a reply
 * stops the service. A tap while disconnected downloads the selected server's OpenVPN config,
 * turns it into a profile with the adapter's credentials, saves it and starts it. The adapter's
 * connectionStatus picks the branch, and its current filter and currentSelectedServer pick the
 * server, so both must be current before a click.
 */
package cc.vid.vpn.activities

import android.support.design.widget.FloatingActionButton
import android.view.View
import android.widget.TextView
import android.widget.Toast
import cc.vid.vpn.R
import cc.vid.vpn.core.ConfigParser
import cc.vid.vpn.core.ProfileManager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.io.StringReader

class ConnectClickListener internal constructor(
        private val adapter: MainActivity.Adapter,
        private val holder: MainActivity.Adapter.ViewHolder) : View.OnClickListener {

    override fun onClick(view: View) {

        // A status that is in none of the three sets matches neither branch, so the click does
        // nothing.
        if (adapter.connected.contains(adapter.connectionStatus) || adapter.noreplyet.contains(adapter.connectionStatus)) {

            adapter.activity.mService?.stopVPN(false)

        } else if (adapter.notconnected.contains(adapter.connectionStatus)) {

            // The row switches to the connecting look before the config request is even sent.
            holder.itemView.findViewById<TextView>(R.id.connection_status).text = holder.itemView.context.resources.getString(R.string.connecting)
            holder.itemView.findViewById<FloatingActionButton>(R.id.connect_button).supportBackgroundTintList = holder.itemView.context.resources.getColorStateList(R.color.connecting)
            holder.itemView.findViewById<FloatingActionButton>(R.id.connect_button).setImageResource(R.drawable.ic_sign_green)

            SingletonClassApp.getInstance().server_name =
                    adapter.getServerListByFilter()[adapter.currentSelectedServer].country

            val url = adapter.getServerListByFilter()[adapter.currentSelectedServer].configPath
            val queue = Volley.newRequestQueue(holder.itemView.context)

            val stringRequest = StringRequest(Request.Method.GET, url,
                    Response.Listener<String> { response_ovpn ->
                        val cp = ConfigParser()

                        cp.parseConfig(StringReader(response_ovpn))
                        val vp = cp.convertProfile()
                        // The profile name joins the login and the server id; for example, user
                        // "ann" and id 7 give "ann-7".
                        vp.mName = adapter.getServerListByFilter()[adapter.currentSelectedServer].getVpnServerName(adapter.username)


                        vp.mUsername = adapter.username
                        vp.mPassword = adapter.password
                        // The profile is added, then the list and the profile are saved, and it is
                        // looked up again by its uuid through ProfileManager.get before it is
                        // started.
                        adapter.getPM(holder.itemView.context).addProfile(vp)
                        adapter.getPM(holder.itemView.context).saveProfileList(holder.itemView.context)
                        adapter.getPM(holder.itemView.context).saveProfile(holder.itemView.context, vp)
                        adapter.startVPN(holder.itemView.context, ProfileManager.get(holder.itemView.context, vp.uuidString))
                    },
                    Response.ErrorListener { Toast.makeText(holder.itemView.context, R.string.config_failed, Toast.LENGTH_SHORT).show() })
            // Each click makes a new queue for a single request, so the queue is stopped as soon
            // as that request finishes, whether it succeeded or failed.
            queue.addRequestFinishedListener<String> { queue.stop() }
            queue.add(stringRequest)
        }
    }
}
