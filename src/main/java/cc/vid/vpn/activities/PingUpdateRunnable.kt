/*
 * Redraws every row of the main activity's server list; it touches views, so it must run on the UI
 * thread.
 */
package cc.vid.vpn.activities

import android.support.v7.widget.RecyclerView
import cc.vid.vpn.R

class PingUpdateRunnable(private val update: MainActivity.PingUpdate) : Runnable {
    override fun run() {
        update.activity.
                findViewById<RecyclerView>(R.id.main_activity_recyclerView).adapter?.notifyDataSetChanged()
    }
}
