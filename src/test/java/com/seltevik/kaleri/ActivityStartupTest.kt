/*
 * Checks the startup screen's language scoring under a chosen locale, time zone and network
 * country. It checks the log the screen shows, the language it settles on, and that Enter leads to
 * MainActivity.
 */
package com.seltevik.kaleri

import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import com.seltevik.kaleri.start.waitFor
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityStartupTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Locale and TimeZone defaults are JVM-wide, so each test's changes are undone here before the
     * next test scores.
     */
    @After
    fun restoreDevice() {
        Locale.setDefault(Locale.US)
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
    }

    /**
     * Sets the three signals, starts the screen and waits for scoring to end, which is marked by
     * Enter turning visible while the progress view is gone. Returns the screen and its trimmed
     * log split into lines.
     */
    private fun score(language: String, zone: String, country: String): Pair<ActivityStartup, List<String>> {
        Locale.setDefault(Locale(language))
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso(country)
        val startup = Robolectric.buildActivity(ActivityStartup::class.java).setup().get()
        assertEquals(View.GONE, startup.btnEnter.visibility)
        waitFor { startup.btnEnter.visibility == View.VISIBLE }
        assertEquals(View.GONE, startup.progress.visibility)
        return startup to startup.findViewById<TextView>(R.id.tvLog).text.trim().lines()
    }

    private fun finalLine(language: Int) =
        app.getString(R.string.startup_log_final_language, app.getString(language))

    @Test
    fun scoresTheSignalsShowsTheLanguageAndEnterOpensMain() {
        val (startup, log) = score("fa", "Asia/Tehran", "ir")
        assertEquals(5, log.size)
        assertEquals(app.getString(R.string.startup_log_device_language, "fa", 50, 0), log[0])
        assertEquals(app.getString(R.string.startup_log_network_country, "ir", "", 100, 0), log[2])
        assertEquals(finalLine(R.string.startup_language_persian), log[4])

        startup.btnEnter.performClick()
        // Enter starts MainActivity and finishes the startup screen.
        assertEquals(MainActivity::class.java.name, shadowOf(startup).nextStartedActivity.component!!.className)
        assertTrue(startup.isFinishing)
    }

    @Test
    fun aLeadOfTwentyDecidesTheLanguage() {
        assertEquals(finalLine(R.string.startup_language_russian), score("ru", "Europe/Moscow", "ru").second.last())
        // 50 for the Persian locale against 30 for a Russian time zone is exactly the lead needed.
        assertEquals(finalLine(R.string.startup_language_persian), score("fa", "Europe/Moscow", "").second.last())
        // English, UTC and no network country end as unknown.
        assertEquals(finalLine(R.string.startup_language_unknown), score("en", "UTC", "").second.last())
    }
}
