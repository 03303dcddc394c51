package com.seltevik.kaleri

import android.app.Application
import android.content.Intent
import android.view.View
import com.seltevik.kaleri.portal.PortalStandIn
import com.seltevik.kaleri.start.waitFor
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs each test against the portal stand-in, with MainActivity started as the app starts it. */
abstract class WithPortal {
    lateinit var portal: PortalStandIn
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startPortal() {
        portal = PortalStandIn(App.BASE_WEB_URL).start()
    }

    @After
    fun stopPortal() = portal.stop()

    fun startMain(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Blocks until the web view reports a loaded URL, so callers see the activity after its
        // first load.
        waitFor { controller.get().loaded != null }
        return controller
    }
}

/**
 * Null until the web view has loaded something.
 */
val MainActivity.loaded: String? get() = shadowOf(webview).lastLoadedUrl

fun MainActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
