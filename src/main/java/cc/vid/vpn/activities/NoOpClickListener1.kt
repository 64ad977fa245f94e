/*
 * A shared click listener that ignores every click it gets.
 */
package cc.vid.vpn.activities

import android.view.View

object NoOpClickListener1 : View.OnClickListener {
    override fun onClick(view: View?) {}

}
