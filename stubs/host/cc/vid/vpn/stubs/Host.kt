/*
 * Stand-in for the device that runs the app, on Robolectric: Robolectric only records the
 * activities and services the app starts, so this launches each of them, hands MainActivity the
 * binder of OpenVPNService when it binds, and runs the main thread's queue. It does nothing else.
 */
package cc.vid.vpn.stubs

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cc.vid.vpn.core.OpenVPNService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(OpenVPNService::class.java).create().get()
    /** Every intent the app started, activities and services, in order. */
    val started = mutableListOf<Intent>()
    /** The activity on top: the last one launched that has not finished. */
    var activity: Activity? = null

    init {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, OpenVPNService::class.java), service.onBind(Intent(OpenVPNService.START_SERVICE)))
    }

    fun launch(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val launched = Robolectric.buildActivity(type, intent).setup().get()
        if (!launched.isFinishing) activity = launched
        return launched
    }

    /** Starts the app from the launcher activity of its manifest. */
    fun start(): Activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Runs the main thread and starts what the app asks for, until done() holds or the seconds pass. */
    fun runUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            generateSequence { shadowOf(app).nextStartedActivity }.forEach {
                started += it
                if (it.component?.packageName == app.packageName) launch(it)
            }
            generateSequence { shadowOf(app).nextStartedService }.forEach {
                started += it
                service.onStartCommand(it, 0, started.size)
            }
            if (done() || System.currentTimeMillis() > deadline) return done()
            Thread.sleep(20)
        }
    }

    /** The activity on top and the texts it shows. */
    fun screen(): String = activity!!.javaClass.simpleName + ": " + texts(activity!!.window.decorView).joinToString(" | ")

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        else -> emptyList()
    }
}
