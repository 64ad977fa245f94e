package cc.vid.vpn.activities

import android.content.Intent
import android.view.View

internal class SettingsClickListener(private val adapter: MainActivity.Adapter) : View.OnClickListener {
    override fun onClick(v: View) {
        // Launches SettingsActivity from the adapter's host activity when the row is clicked.
        val intent = Intent(adapter.activity.baseContext, SettingsActivity::class.java)
        adapter.activity.startActivity(intent)
    }
}
