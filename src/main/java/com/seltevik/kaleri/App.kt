/*
 * Sets up process-wide state at startup: a base web address with URLs built from it, a shared
 * application context, and a bundled font that also replaces the system monospace typeface. It
 * also configures the crash screen and, when online with Google Play services present, Firebase
 * analytics and messaging. Values that onCreate assigns are usable only after the application has
 * been created.
 */
package com.seltevik.kaleri

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.multidex.MultiDex
import cat.ereza.customactivityoncrash.config.CaocConfig
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

class App : Application() {

  companion object {
    /**
     * Computed once on first read: whitespace is trimmed, a built-in address is used if nothing is
     * left, and trailing slashes are dropped, so a configured "host/ " becomes "host" and
     * DEFAULT_MAIN_ADDRESS becomes "host/app/".
     */
    val BASE_WEB_URL: String by lazy {
      BuildConfig.BASE_WEB_URL.trim()
        .ifEmpty { "https://portal.example" }
        .trimEnd('/')
    }

    /**
     * These getters rebuild the string on each read from the cached base, so the join has a single
     * slash.
     */
    val DEFAULT_MAIN_ADDRESS: String get() = "$BASE_WEB_URL/app/"
    val PAYMENT_MYKET_URL: String get() = "$BASE_WEB_URL/api/payment/myket"
    val PAYMENT_BAZAR_URL: String get() = "$BASE_WEB_URL/api/payment/bazar"

    /**
     * Assigned in onCreate; reading it before then throws.
     */
    lateinit var context: Context

    lateinit var typeFaceRegular: Typeface

    /**
     * Mutable, and onCreate resets it to the default on every process start.
     */
    var MAIN_ADDRESS = DEFAULT_MAIN_ADDRESS

    /**
     * Stays empty until the messaging token request succeeds.
     */
    var fcmId = ""

    const val SPLASH_TIME: Long = 3000
    const val EXIT_INTERVAL: Long = 1500
    const val CURRENT_VERSION = 132

    // Resolves a color from a copy of the configuration with the UI mode forced to non-night.
    fun getNightModeColor(context: Context, colorRes: Int): Int {
      val nightConfig = Configuration(context.resources.configuration).apply {
        // Clears only the night bits and sets them to "no", keeping the UI mode type bits.
        uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
          Configuration.UI_MODE_NIGHT_NO
      }
      val nightContext = context.createConfigurationContext(nightConfig)
      return ContextCompat.getColor(nightContext, colorRes)
    }
  }

  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(base)
    // Installs the secondary dex files before onCreate so that classes in them can load.
    MultiDex.install(this)
  }

  override fun onCreate() {
    super.onCreate()
    context = applicationContext
    MAIN_ADDRESS = DEFAULT_MAIN_ADDRESS
    // Must run before replaceFont, which reads this field.
    typeFaceRegular = Typeface.createFromAsset(assets, "vazir.ttf")
    replaceFont()
    CaocConfig.Builder.create()
      .backgroundMode(0)
      .showErrorDetails(true)
      .showRestartButton(true)
      .logErrorOnRestart(true)
      .trackActivities(true)
      .minTimeBetweenCrashesMs(2000)
      .apply()
    val androidId =
      Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    val cm = applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = cm.activeNetworkInfo
    // Firebase setup is skipped when there is no connected network or Play services do not report
    // SUCCESS, and nothing in this class retries it.
    if (activeNetwork != null) {
      if (activeNetwork.isConnected) {
        if (isGooglePlayServicesAvailable()) {
          try {
            FirebaseApp.initializeApp(applicationContext)
            FirebaseAnalytics.getInstance(this).setUserId(androidId)
            FirebaseMessaging.getInstance().isAutoInitEnabled = true
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
              if (task.isSuccessful) {
                // The token is also saved under the "fcm" key so that it outlives the process.
                fcmId = task.result!!
                SharedPreferencesHelper(applicationContext).sharedPreferencesSave("fcm", fcmId)
                Log.e("test", fcmId)
              } else {
                Log.e("test", task.exception!!.message!!)
              }
            }
            FirebaseMessaging.getInstance().subscribeToTopic("general").addOnSuccessListener {
            }
          } catch (e: Exception) {
            e.printStackTrace()
          }
        }
      }
    }
  }


  private fun isGooglePlayServicesAvailable(): Boolean {
    val googleApiAvailability: GoogleApiAvailability = GoogleApiAvailability.getInstance()
    return googleApiAvailability.isGooglePlayServicesAvailable(applicationContext) ==
        ConnectionResult.SUCCESS
  }

  // Replaces the system monospace typeface with the app font via reflection.
  private fun replaceFont() {
    val original = Typeface::class.java.getDeclaredField("MONOSPACE")
    original.isAccessible = true
    // A null receiver sets the static field.
    original[null] = typeFaceRegular
  }
}
