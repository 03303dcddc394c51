/*
 * The start: plays the host's part only. It starts the portal stand-in, then the app under
 * Robolectric as Android starts it (App, then the manifest's launcher activity), lets the startup
 * screen finish its scoring, presses Enter and prints what MainActivity then shows.
 */
package com.seltevik.kaleri.start

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.seltevik.kaleri.App
import com.seltevik.kaleri.MainActivity
import com.seltevik.kaleri.R
import com.seltevik.kaleri.portal.PortalStandIn
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun main() {
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Runs the main looper and waits until condition holds, as the device would in real time. */
fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        val portal = PortalStandIn(App.BASE_WEB_URL).start()
        try {
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            val startup = Robolectric.buildActivity(launcher, launch).setup().get()
            val enter = startup.findViewById<Button>(R.id.btnEnter)
            waitFor { enter.visibility == View.VISIBLE }
            println("${launcher.simpleName}:\n" + startup.findViewById<TextView>(R.id.tvLog).text)

            enter.performClick()
            val next = shadowOf(startup).nextStartedActivity
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            val web = shadowOf(main.webview)
            waitFor { web.lastLoadedUrl != null }
            println("MainActivity loaded ${web.lastLoadedUrl} with headers ${web.lastAdditionalHttpHeaders}")
            val overlays = mapOf(
                "splash" to R.id.splashOverlay, "error" to R.id.frmContainerError,
                "no internet" to R.id.frmContainerNoNet, "loading" to R.id.frmContainerLoading
            ).filterValues { main.findViewById<View>(it).visibility == View.VISIBLE }.keys
            println("Visible overlays: $overlays; splash says \"${main.findViewById<TextView>(R.id.splashVersion).text}\"")
        } finally {
            portal.stop()
        }
    }
}
