/*
 * Drives the page bridge the way JavaScript would, through the object MainActivity registers as
 * "app", and checks what each call makes the activity load or start. It covers answers to the
 * page, the rating flow, reload and cache clearing, log upload to the portal, and the camera
 * permission states.
 */
package com.seltevik.kaleri

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.seltevik.kaleri.start.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest : WithPortal() {
    private fun bridgeOf(main: MainActivity) =
        shadowOf(main.webview).getJavascriptInterface("app") as WebViewJavaScriptInterfaceForCache

    /**
     * Calls one bridge method and idles the main looper, so work the callback posted has run
     * before the last loaded string is read.
     */
    private fun call(main: MainActivity, method: WebViewJavaScriptInterfaceForCache.() -> Unit): String? {
        bridgeOf(main).method()
        shadowOf(Looper.getMainLooper()).idle()
        return main.loaded
    }

    @Test
    fun thePageGetsItsAnswersThroughTheRegisteredBridge() {
        val controller = startMain()
        val main = controller.get()
        // App.fcmId is shared across tests, so it is reset to empty at the end.
        App.fcmId = "token-1"
        assertEquals("javascript: set_fcm('token-1')", call(main) { get_fcm() })
        assertEquals("javascript: set_android_version('1.3.2')", call(main) { get_android_version() })
        assertEquals("javascript: set_market('myket')", call(main) { get_market() })

        // Rating opens Myket's comment page for this package through the Myket store app. The page
        // hears rate_result('1') only once the activity resumes afterwards.
        call(main) { rate_app() }
        val rate = shadowOf(main).nextStartedActivity
        assertEquals(Uri.parse("myket://comment?id=com.seltevik.kaleri") to "ir.mservices.market", rate.data to rate.`package`)
        controller.pause().resume()
        assertEquals("javascript: rate_result('1')", main.loaded)

        call(main) { reload() }
        call(main) { clear_cache() }
        // reload and clear_cache each reload the WebView once, which gives two reloads, and
        // clear_cache also clears history.
        assertEquals(2, shadowOf(main.webview).reloadInvocations)
        assertTrue(shadowOf(main.webview).wasClearHistoryCalled())
        call(main) { no_internet() }
        assertTrue(main.shows(R.id.frmContainerNoNet))
        App.fcmId = ""
    }

    @Test
    fun logsFromThePageReachThePortal() {
        val main = startMain().get()
        call(main) { send_logs_to_server("[{\"type\":\"log\",\"message\":\"m\",\"timestamp\":\"t\"}]") }
        // Logs reach the portal over the network in the background, so the test waits until the
        // portal has received them.
        waitFor { portal.debugLogs.isNotEmpty() }
        val payload = portal.debugLogs.single()
        assertEquals("m", payload.getJSONArray("logs").getJSONObject(0).getString("message"))
        assertEquals("android" to "1.3.2", payload.getString("device") to payload.getString("app_version"))
        assertTrue(payload.getLong("timestamp") > 0)
    }

    @Test
    fun cameraPermissionAnswersOneZeroOrMinusOneWithSettings() {
        val main = startMain().get()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("javascript: req_camera_res('1')", call(main) { req_camera() })

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        assertEquals("javascript: req_camera_res('0')", call(main) { check_camera() })
        call(main) { req_camera() }
        val asked = shadowOf(main).lastRequestedPermission
        // The runtime request uses request code 1 and asks for CAMERA alone; the results below are
        // fed back under that code.
        assertEquals(1, asked.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())

        val denied = intArrayOf(PackageManager.PERMISSION_DENIED)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        main.onRequestPermissionsResult(1, asked.requestedPermissions, denied)
        assertEquals("javascript: req_camera_res('0')", main.loaded)

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        main.onRequestPermissionsResult(1, asked.requestedPermissions, denied)
        assertEquals("javascript: req_camera_res('-1')", main.loaded)
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to Uri.parse("package:com.seltevik.kaleri"), settings.action to settings.data)
    }
}
