/*
 * Checks the chrome client and download listener MainActivity installs on its WebView: JavaScript
 * alerts, the file chooser, camera grants by origin, and downloads.
 */
package com.seltevik.kaleri

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.webkit.PermissionRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageHelpersTest : WithPortal() {
    @Test
    fun alertFileChooserCameraGrantAndDownloadsServeThePage() {
        val main = startMain().get()
        val chrome = shadowOf(main.webview).webChromeClient

        // onJsAlert returns true, so the WebView leaves the alert to the app, which shows it as a
        // dialog with the confirm button.
        assertTrue(chrome.onJsAlert(main.webview, App.MAIN_ADDRESS, "سلام", null))
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("سلام", shadowOf(alert).message)
        assertEquals(main.getString(R.string.dialog_confirm), alert.getButton(AlertDialog.BUTTON_POSITIVE).text)

        var picked: Array<Uri>? = null
        assertTrue(chrome.onShowFileChooser(main.webview, { picked = it }, null))
        val chooser = shadowOf(main).nextStartedActivityForResult
        // The chooser starts for result under request code 100. An OK result carrying one Uri
        // hands exactly that Uri to the page's callback.
        assertEquals(100 to Intent.ACTION_CHOOSER, chooser.requestCode to chooser.intent.action)
        val photo = Uri.parse("content://media/external/images/1")
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), picked)

        // Feeds in a request for video and audio capture from origin. The result is what was
        // granted, an empty list on deny, or null if neither was called.
        fun cameraGrantedTo(origin: String): List<String>? {
            var granted: List<String>? = null
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
                override fun grant(resources: Array<String>) { granted = resources.toList() }
                override fun deny() { granted = emptyList() }
            })
            return granted
        }
        // Only the main address gets the camera, and only video capture of the two resources asked
        // for; another origin is denied.
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), cameraGrantedTo(App.MAIN_ADDRESS))
        assertEquals(emptyList<String>(), cameraGrantedTo("https://other.example/"))

        val download = shadowOf(main.webview).downloadListener
        // An ftp link is refused with a toast. A file under BASE_WEB_URL is queued once with
        // DownloadManager, and the toast names its last path segment.
        download.onDownloadStart("ftp://files.example/a.pdf", "agent", null, "application/pdf", 1)
        assertEquals("Unsupported download link", ShadowToast.getTextOfLatestToast())
        download.onDownloadStart("${App.BASE_WEB_URL}/files/report.pdf", "agent", null, "application/pdf", 1)
        assertEquals("Downloading: report.pdf", ShadowToast.getTextOfLatestToast())
        assertEquals(1, shadowOf(main.getSystemService(DownloadManager::class.java)).requestCount)
    }
}
