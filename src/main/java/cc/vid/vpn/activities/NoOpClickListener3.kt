/*
 * A shared click listener that leaves every click unhandled.
 */
package cc.vid.vpn.activities

import android.view.View

object NoOpClickListener3 : View.OnClickListener {
    override fun onClick(view: View?) {}

}
