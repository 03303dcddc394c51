/*
 * Guesses whether the user leans Persian or Russian by adding weighted points to two counters from
 * four signals: device language, time zone, network or SIM country, and the country an IP lookup
 * reports. The scoring runs in a background coroutine that writes each step to the log view on the
 * main thread. At the end it logs a verdict, hides the progress bar and shows the Enter button
 * that opens MainActivity. The verdict is only written to the log.
 */
package com.seltevik.kaleri

import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope

import java.net.URL
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ActivityStartup : AppCompatActivity() {

    lateinit var progress: ProgressBar
    lateinit var btnEnter: Button
    private lateinit var tvLog: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // همیشه حالت روشن برای این Activity
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        setContentView(R.layout.activity_startup)

        tvLog = findViewById(R.id.tvLog)
        progress = findViewById(R.id.progressBar)
        btnEnter = findViewById(R.id.btnEnter)

        // Finishing here keeps this log screen out of the back stack.
        btnEnter.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }

        // شروع محاسبات
        lifecycleScope.launch(Dispatchers.Default) {
            runCalculations()
        }
    }

    /**
     * Views may only change on the main thread, but runCalculations runs on Dispatchers.Default.
     */
    private suspend fun addLog(s: String) {
        withContext(Dispatchers.Main) {
            tvLog.append(s + "\n")
        }
    }

    private suspend fun runCalculations() {

        var fa = 0
        var ru = 0

        val deviceLang = Locale.getDefault().language.lowercase()

        // زبان دستگاه
        if (deviceLang == "fa") fa += 50
        // Weights fall from 50 for language to 10 for IP, so each counter can reach at most 110.
        if (deviceLang == "ru") ru += 50
        addLog(getString(R.string.startup_log_device_language, deviceLang, fa, ru))
        delay(300)

        // Timezone
        val tz = TimeZone.getDefault().id

        val russianTimeZones = setOf(
            "Europe/Kaliningrad","Europe/Moscow", "Europe/Samara", "Asia/Yekaterinburg",
            "Asia/Omsk", "Asia/Novosibirsk", "Asia/Barnaul", "Asia/Krasnoyarsk",
            "Asia/Irkutsk", "Asia/Chita", "Asia/Yakutsk", "Asia/Vladivostok",
            "Asia/Sakhalin", "Asia/Magadan", "Asia/Kamchatka"
        )

        if (tz == "Asia/Tehran") fa += 30
        if (tz in russianTimeZones) ru += 30
        addLog(getString(R.string.startup_log_time_zone, tz, fa, ru))
        delay(300)

        // کشور SIM/Network
        val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager

        // A null country becomes empty and matches nothing. A match on both network and SIM still
        // adds 20 only once.
        val net = tm.networkCountryIso.orEmpty().lowercase()
        val sim = tm.simCountryIso.orEmpty().lowercase()

        if (net == "ir" || sim == "ir") fa += 20
        if (net == "ru" || sim == "ru") ru += 20

        addLog(getString(R.string.startup_log_network_country, net, sim, fa, ru))
        delay(300)

        // GeoIP
        val ipCountry = withContext(Dispatchers.IO) {
            // Any failure, such as having no connection, yields an empty string, which adds no
            // points.
            try {
                URL("https://ipapi.co/country/").readText().trim().lowercase()
            } catch (e: Exception) {
                ""
            }
        }

        if (ipCountry == "ir") fa += 10
        if (ipCountry == "ru") ru += 10

        addLog(getString(R.string.startup_log_ip_country, ipCountry, fa, ru))
        delay(300)

        // جمع‌بندی
        val diff = fa - ru

        // A Persian locale and Tehran zone with a Russian SIM give fa 80 and ru 20, a diff of 60,
        // so the result is Persian. A Russian IP alone gives a diff of -10, so the result is
        // unknown.
        val finalLang = when {
            diff >= 20 -> getString(R.string.startup_language_persian)
            diff <= -20 -> getString(R.string.startup_language_russian)
            else -> getString(R.string.startup_language_unknown)
        }

        addLog(getString(R.string.startup_log_final_language, finalLang))

        withContext(Dispatchers.Main) {
            progress.visibility = ProgressBar.GONE
            btnEnter.visibility = Button.VISIBLE
        }
    }
}
