/*
 * Timer task that, on each run, posts to the main recycler view so the adapter redraws row 1.
 */
package cc.vid.vpn.activities

import android.support.v7.widget.RecyclerView
import cc.vid.vpn.R
import java.util.TimerTask

class NotifyTask(private val adapter: MainActivity.Adapter) : TimerTask() {
    override fun run() {
        adapter.activity.findViewById<RecyclerView>(R.id.main_activity_recyclerView).post {
            adapter.notifyItemChanged(1)
        }
    }
}
