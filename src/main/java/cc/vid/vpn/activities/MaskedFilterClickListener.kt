/*
 * Shows only MASKED servers and resets the selection to index 0, since the old index may be past
 * the end of the new list.
 */
package cc.vid.vpn.activities

import android.view.View

class MaskedFilterClickListener(private val adapter: MainActivity.Adapter) : View.OnClickListener {
    override fun onClick(view: View?) {
        adapter.currentSelectedServer = 0
        adapter.currentFilter = MainActivity.FilterType.MASKED
        adapter.notifyDataSetChanged()
    }
}
