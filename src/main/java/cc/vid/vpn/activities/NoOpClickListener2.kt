/*
 * A shared click listener whose onClick does nothing at all.
 */
package cc.vid.vpn.activities

import android.view.View

object NoOpClickListener2 : View.OnClickListener {
    override fun onClick(view: View?) {}

}
