/*
 * Switches the adapter to the single filter, resets the selection to index zero, then redraws
 * every row.
 */
package cc.vid.vpn.activities

import android.view.View

class SingleFilterClickListener(private val adapter: MainActivity.Adapter) : View.OnClickListener {
    override fun onClick(view: View?) {
        adapter.currentSelectedServer = 0
        adapter.currentFilter = MainActivity.FilterType.SINGLE
        // A full refresh is used because both the filter and the selected index change at once.
        adapter.notifyDataSetChanged()
    }
}
