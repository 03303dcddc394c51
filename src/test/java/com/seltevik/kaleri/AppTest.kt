/*
 * Checks the state App sets up when the application starts, and the lead ScoreEvaluator needs
 * before it names a winner.
 */
package com.seltevik.kaleri

import android.graphics.Typeface
import cat.ereza.customactivityoncrash.config.CaocConfig
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startInstallsTheFontAndCrashScreenAndSkipsFirebaseWithoutPlayServices() {
        assertSame(app, App.context)
        assertSame(App.typeFaceRegular, Typeface.MONOSPACE)
        with(CaocConfig.Builder.create().get()) {
            assertTrue(isShowErrorDetails && isShowRestartButton && isLogErrorOnRestart && isTrackActivities)
            assertEquals(2000, minTimeBetweenCrashesMs)
            assertEquals(0, backgroundMode)
        }
        assertTrue(FirebaseApp.getApps(app).isEmpty())
        assertEquals("", App.fcmId)
        // Trailing slashes are trimmed first, so exactly one slash comes before app/ whether or
        // not BASE_WEB_URL ends with one.
        assertEquals(BuildConfig.BASE_WEB_URL.trimEnd('/') + "/app/", App.MAIN_ADDRESS)
    }

    @Test
    fun scoreEvaluatorNeedsAGapOverTwenty() {
        val winner = app.getString(R.string.score_evaluator_winner)
        val dialog = app.getString(R.string.score_evaluator_dialog)
        // Gaps of 50 - 29 = 21 and 30 - 9 = 21 name the winner in either order, while 40 - 20 = 20
        // falls to the dialog, so the gap must exceed 20.
        assertEquals(winner, ScoreEvaluator.evaluateScore(50, 29))
        assertEquals(winner, ScoreEvaluator.evaluateScore(9, 30))
        assertEquals(dialog, ScoreEvaluator.evaluateScore(40, 20))
    }
}
