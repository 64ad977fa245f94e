package cc.vid.vpn.activities

import android.view.View

class SingleFilterClickListener(private val adapter: MainActivity.Adapter) : View.OnClickListener {
    override fun onClick(p0: View?) {
        adapter.currentSelectedServer = 0
        adapter.currentFilter = MainActivity.FilterType.SINGLE
        adapter.notifyDataSetChanged()
    }
}
