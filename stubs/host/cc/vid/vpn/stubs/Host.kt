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
import cc.vid.vpn.core.IOpenVPNServiceInternal
import cc.vid.vpn.core.OpenVPNService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(OpenVPNService::class.java).create().get()
    private val binder = service.onBind(Intent(OpenVPNService.START_SERVICE))
    /** Every activity intent the app started, in order. */
    val started = mutableListOf<Intent>()
    /** The activity on top: the last one launched that has not finished. */
    var activity: Activity? = null
    private val launched = mutableListOf<ActivityController<out Activity>>()

    init {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, OpenVPNService::class.java), binder)
    }

    fun launch(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(type, intent).setup()
        launched += controller
        if (!controller.get().isFinishing) activity = controller.get()
        return controller.get()
    }

    /** Ends the app as its process would end: its activities close and the VPN stops. */
    fun close() {
        launched.filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        IOpenVPNServiceInternal.Stub.asInterface(binder).stopVPN(false)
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
                // Only this app's own activities are launched; an intent for another app, which a
                // device would open, is only recorded in started.
                if (it.component?.packageName == app.packageName) launch(it)
            }
            // Each started service intent goes to the one OpenVPNService above, whatever component
            // it names, with startId 0, where Android gives each start a startId of 1 or more.
            generateSequence { shadowOf(app).nextStartedService }.forEach { service.onStartCommand(it, 0, 0) }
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
