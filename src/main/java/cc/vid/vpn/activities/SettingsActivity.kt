/*
 * Shows the user name and subscription text held in SingletonClassApp. Loads three string flags
 * through Helper into switches and writes each toggle straight back. Signs out through Helper's
 * clearUser, then opens LoginActivity and finishes itself.
 */
package cc.vid.vpn.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.widget.Button
import android.widget.TextView
import cc.vid.vpn.R

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        val c = Helper()

        findViewById<TextView>(R.id.user_name).text = SingletonClassApp.getInstance().user_name
        findViewById<TextView>(R.id.date_time).text = SingletonClassApp.getInstance().date_time

        bind(R.id.start_switch, c.getStartStatus(this)) { c.setStartStatus(this, it) }
        bind(R.id.wifi_switch, c.getStartConwifi(this)) { c.setStartConWifi(this, it) }
        bind(R.id.mobile_switch, c.getStartConMobil(this)) { c.setStartConMobil(this, it) }

        findViewById<Button>(R.id.sign_out).setOnClickListener {
            c.clearUser(this)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    private fun bind(id: Int, status: String?, store: (String) -> Unit) {
        val switch = findViewById<SwitchCompat>(id)
        // Only the exact string "true" turns a switch on; a null or missing flag leaves it off.
        switch.isChecked = status == "true"
        // The listener is attached after the initial state is set, so loading writes nothing back.
        switch.setOnCheckedChangeListener { _, checked -> store(checked.toString()) }
    }
}
