/*
 * Exercises MainActivity as a shell around the portal's web app. It covers the first load and its
 * headers, the splash and loading overlays, the offline and error overlays with their retry
 * buttons, link routing, and popups. It also covers the content check that reloads offline or
 * blank pages, language selection, and the back button. Network state is set through the
 * connectivity shadow, and page loads are played by calling the WebView client by hand.
 */
package com.seltevik.kaleri

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.seltevik.kaleri.start.waitFor
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class WebShellTest : WithPortal() {
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Sets the active network to a Wi-Fi connection in the connected or disconnected state. The
     * activity reads this before loading and when choosing an error overlay.
     */
    private fun network(connected: Boolean) {
        val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        val detailed = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        shadowOf(app.getSystemService(ConnectivityManager::class.java))
            .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state))
    }

    /** Plays one page load whose content check answers with the given JSON. */
    private fun playPage(main: MainActivity, content: String) {
        val client = shadowOf(main.webview).webViewClient
        client.onPageStarted(main.webview, App.MAIN_ADDRESS, null)
        client.onPageFinished(main.webview, App.MAIN_ADDRESS)
        // The answer goes to the callback of the last script the activity evaluated, which reads
        // it as offline and blank flags.
        shadowOf(main.webview).lastEvaluatedJavascriptCallback.onReceiveValue(content)
    }

    /**
     * Each overlay has its own btnTry, so the lookup starts from the container.
     */
    private fun MainActivity.clickTry(container: Int) =
        findViewById<android.view.ViewGroup>(container).findViewById<Button>(R.id.btnTry).performClick()

    @Test
    fun firstLoadProbesThePortalSendsTheHeadersAndHidesTheSplashWhenThePageFinishes() {
        val main = startMain().get()
        // Before loading, the activity sends HEAD /app/ to the portal, and the load then carries
        // the app and x-app-source headers.
        assertTrue("HEAD /app/" in portal.requests)
        assertEquals(App.MAIN_ADDRESS, main.loaded)
        assertEquals(mapOf("app" to "android", "x-app-source" to "myket"), shadowOf(main.webview).lastAdditionalHttpHeaders)
        assertEquals(" Version: 1.3.2", main.findViewById<TextView>(R.id.splashVersion).text.toString())
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(main).lastRequestedPermission.requestedPermissions)

        assertTrue(main.shows(R.id.splashOverlay))
        playPage(main, "{\"offline\":false,\"blank\":false}")
        // After a page reports neither offline nor blank, the splash is gone within 1.5 s.
        looper.idleFor(Duration.ofMillis(1500))
        assertFalse(main.shows(R.id.splashOverlay))
    }

    @Test
    fun theLoadingOverlayShowsAfterTwoSecondsAndHidesItself() {
        val controller = startMain()
        val main = controller.get()
        shadowOf(main.webview).webViewClient.onPageStarted(main.webview, App.MAIN_ADDRESS, null)
        // After two seconds of an unfinished load, the loading overlay covers the WebView. After a
        // further PAGE_LOAD_TIMEOUT it hides itself and the WebView returns.
        looper.idleFor(Duration.ofMillis(2100))
        assertTrue(main.shows(R.id.frmContainerLoading))
        assertFalse(main.shows(R.id.webview))
        looper.idleFor(Duration.ofMillis(MainActivity.PAGE_LOAD_TIMEOUT))
        assertFalse(main.shows(R.id.frmContainerLoading))
        assertTrue(main.shows(R.id.webview))

        // The screen turns while the overlay shows: the overlays that the system restores are not kept.
        shadowOf(main.webview).webViewClient.onPageStarted(main.webview, App.MAIN_ADDRESS, null)
        looper.idleFor(Duration.ofMillis(2100))
        val turned = controller.recreate().get()
        looper.idleFor(Duration.ofMillis(MainActivity.PAGE_LOAD_TIMEOUT))
        assertTrue(turned.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun offlineShowsNoInternetAndItsRetryLoadsOnceTheNetworkIsBack() {
        network(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.shows(R.id.frmContainerNoNet) }
        // Offline at start, nothing is loaded. The retry below loads only because the network was
        // made available first.
        assertEquals(null, main.loaded)

        network(true)
        main.clickTry(R.id.frmContainerNoNet)
        waitFor { main.loaded == App.MAIN_ADDRESS }
        assertFalse(main.shows(R.id.frmContainerNoNet))
    }

    @Test
    fun loadErrorsPickTheOverlayByReachability() {
        val main = startMain().get()
        val client = shadowOf(main.webview).webViewClient
        // Error -2 while connected shows the error overlay; the same error while offline shows the
        // no-internet overlay instead.
        client.onReceivedError(main.webview, -2, "failed", App.MAIN_ADDRESS)
        waitFor { main.shows(R.id.frmContainerError) }
        assertFalse(main.shows(R.id.frmContainerNoNet))

        // hideFrgError clears the first overlay, so the second check sees only the one this error
        // picks.
        main.hideFrgError()
        network(false)
        client.onReceivedError(main.webview, -2, "failed", App.MAIN_ADDRESS)
        waitFor { main.shows(R.id.frmContainerNoNet) }
        assertFalse(main.shows(R.id.frmContainerError))
    }

    @Test
    fun linksRouteOutsideToTheMainAddressOrToTheSiteCrashError() {
        val main = startMain().get()
        val client = shadowOf(main.webview).webViewClient
        // A tel link and both outside pages return true and open in an ACTION_VIEW intent. A page
        // under BASE_WEB_URL/app returns false and stays in the WebView.
        for (url in listOf("tel:+98123", "https://www.instagram.com/kaleri", "https://news.example/a")) {
            assertTrue(client.shouldOverrideUrlLoading(main.webview, url))
            val opened = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to Uri.parse(url), opened.action to opened.data)
        }
        assertFalse(client.shouldOverrideUrlLoading(main.webview, "${App.BASE_WEB_URL}/app/profile"))

        // Loading about:blank first changes the loaded URL, so the wait below can pass only on the
        // new load.
        main.webview.loadUrl("about:blank")
        // The app-main host is sent to DEFAULT_MAIN_ADDRESS.
        assertTrue(client.shouldOverrideUrlLoading(main.webview, "https://app-main.example/"))
        waitFor { main.loaded == App.DEFAULT_MAIN_ADDRESS }

        main.webview.loadUrl("about:blank")
        // The host's cgi-sys default page shows the error overlay, whose retry loads MAIN_ADDRESS.
        assertTrue(client.shouldOverrideUrlLoading(main.webview, "${App.BASE_WEB_URL}/cgi-sys/defaultwebpage.cgi"))
        looper.idle()
        assertTrue(main.shows(R.id.frmContainerError))
        main.clickTry(R.id.frmContainerError)
        waitFor { main.loaded == App.MAIN_ADDRESS }
    }

    @Test
    fun popupLinksLoadInTheMainViewOrOpenOutside() {
        val main = startMain().get()
        // onCreateWindow must return true and place a new WebView in the transport, which then
        // serves as the popup.
        fun popup(): WebView {
            val transport = main.webview.WebViewTransport()
            val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
            assertTrue(shadowOf(main.webview).webChromeClient.onCreateWindow(main.webview, false, true, message))
            return transport.webView
        }
        val first = popup()
        // An app link from the popup loads in the main view with the app header, and the popup is
        // destroyed.
        assertTrue(shadowOf(first).webViewClient.shouldOverrideUrlLoading(first, "${App.BASE_WEB_URL}/app/help"))
        assertEquals("${App.BASE_WEB_URL}/app/help", main.loaded)
        assertEquals("android", shadowOf(main.webview).lastAdditionalHttpHeaders["app"])
        assertTrue(shadowOf(first).wasDestroyCalled())

        val second = popup()
        // A tel link from a popup opens outside the app and leaves the main view's page unchanged.
        assertTrue(shadowOf(second).webViewClient.shouldOverrideUrlLoading(second, "tel:+98123"))
        assertEquals(Uri.parse("tel:+98123"), shadowOf(main).nextStartedActivity.data)
        assertEquals("${App.BASE_WEB_URL}/app/help", main.loaded)
    }

    @Test
    fun offlineAndBlankPagesAreReloadedTwiceThenShowNoInternet() {
        for (content in listOf("{\"offline\":true,\"blank\":false}", "{\"offline\":false,\"blank\":true}")) {
            val main = startMain().get()
            // Three loads that each report offline or blank give two reloads, and the third shows
            // the no-internet overlay.
            repeat(3) {
                playPage(main, content)
                if (content.contains("\"offline\":true")) {
                    // The first offline answer of a load is checked again before it counts.
                    looper.idleFor(Duration.ofMillis(800))
                    shadowOf(main.webview).lastEvaluatedJavascriptCallback.onReceiveValue(content)
                }
                // Idling 600 ms after each answer runs whatever the activity scheduled for it
                // before the next load is played.
                looper.idleFor(Duration.ofMillis(600))
            }
            assertEquals(content, 2, shadowOf(main.webview).reloadInvocations)
            assertTrue(content, main.shows(R.id.frmContainerNoNet))
        }
    }

    @Test
    fun theDetectedLanguageIsSelectedAfterThePageFinishes() {
        Locale.setDefault(Locale("fa"))
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"))
        try {
            val main = startMain().get()
            // The fa locale and Tehran zone make the app set its locales to fa, and the test waits
            // for that before the page loads.
            waitFor { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "fa" }
            playPage(main, "{\"offline\":false,\"blank\":false}")
            looper.idle()
            // Once the page finishes, the chosen language is sent to it through select_language.
            assertEquals("javascript: select_language('fa')", main.loaded)
        } finally {
            // Application locales, Locale and TimeZone outlast the test, so they are restored even
            // if an assertion fails.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
            Locale.setDefault(Locale.US)
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        }
    }

    @Test
    fun backGoesThroughHistoryThenNeedsTwoPressesToExit() {
        val main = startMain().get()
        shadowOf(main.webview).setCanGoBack(true)
        shadowOf(main.webview).webViewClient.shouldOverrideUrlLoading(main.webview, "${App.BASE_WEB_URL}/app/profile")
        // While the WebView can go back, back goes through its history.
        main.onBackPressed()
        assertEquals(1, shadowOf(main.webview).goBackInvocations)

        shadowOf(main.webview).setCanGoBack(false)
        // At the start of history, the first back does not finish the activity, but the second
        // does.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun backFromTheBrowserLeavesMainActivityAloneInANewTask() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("kaleri://back")).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(ActivityBackFromWeb::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val back = Robolectric.buildActivity(ActivityBackFromWeb::class.java, link).setup().get()
        val main = shadowOf(back).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags)
        assertTrue(back.isFinishing)
    }
}
