/*
 * Chooses "fa", "ru" or null by weighing device signals for each language. The signals are locale
 * (50), time zone (30), carrier or SIM country (20) and the country an IP lookup service reports
 * (10). The result depends on the difference between the two totals.
 */
package com.seltevik.kaleri

import android.content.Context
import android.telephony.TelephonyManager
import java.net.URL
import java.util.Locale
import java.util.TimeZone

object LanguageUtils {

    private val russianTimeZones = setOf(
        "Europe/Kaliningrad",
        "Europe/Moscow",
        "Europe/Samara",
        "Asia/Yekaterinburg",
        "Asia/Omsk",
        "Asia/Novosibirsk",
        "Asia/Barnaul",
        "Asia/Krasnoyarsk",
        "Asia/Irkutsk",
        "Asia/Chita",
        "Asia/Yakutsk",
        "Asia/Vladivostok",
        "Asia/Sakhalin",
        "Asia/Magadan",
        "Asia/Kamchatka"
    )

    /**
     * Blocks the caller until the IP lookup thread ends, so it should not run where a network wait
     * is unacceptable.
     */
    fun detectLanguageWithScoring(context: Context): String? {
        val langCode = Locale.getDefault().language.lowercase()
        val timeZone = TimeZone.getDefault().id

        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // A missing ISO becomes "", which matches neither country.
        val networkCountryIso = telephonyManager.networkCountryIso?.lowercase() ?: ""
        val simCountryIso = telephonyManager.simCountryIso?.lowercase() ?: ""

        var fa = 0
        var ru = 0

        if (langCode == "fa") fa += 50
        if (langCode == "ru") ru += 50

        if (timeZone == "Asia/Tehran") fa += 30
        if (russianTimeZones.contains(timeZone)) ru += 30

        // Either the network or the SIM country is enough, and the bonus is added once even when
        // both match.
        if (networkCountryIso == "ir" || simCountryIso == "ir") fa += 20
        if (networkCountryIso == "ru" || simCountryIso == "ru") ru += 20

        var ipCountry = ""

        // Any failure, such as no network, a timeout or a bad response, leaves ipCountry as "", so
        // the IP signal adds nothing.
        val thread = Thread {
            try {
                val url = URL("https://ipapi.co/country/")
                val response = url.readText().trim()
                ipCountry = response.lowercase()
            } catch (_: Exception) {
            }
        }
        thread.start()
        try {
            // join makes the write to ipCountry on the worker thread visible here. An interrupt
            // skips the wait, and ipCountry may still be "".
            thread.join()
        } catch (_: InterruptedException) {
        }

        if (ipCountry == "ir") fa += 10
        if (ipCountry == "ru") ru += 10

        // Example: Russian locale (ru 50) plus Tehran time zone (fa 30) gives 30 − 50 = −20, so
        // the result is "ru". An Iranian SIM alone gives 20, so "fa". A matching IP alone gives
        // 10, so null.
        val score = fa - ru

        return when {
            score >= 20 -> "fa"
            score <= -20 -> "ru"
            else -> null
        }
    }
}
