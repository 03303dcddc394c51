/*
 * Handles navigation in a popup WebView. Each URL is sent either to an external handler or to the
 * activity's main WebView with its custom headers, and then the popup is destroyed.
 */
package com.seltevik.kaleri

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PopupWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request or URL returns false and lets the popup load the page itself.
        request?.url?.toString()?.let { url ->
            if (activity.shouldOpenExternally(url)) {
                activity.openExternalUrl(url)
            } else {
                activity.webview.loadUrl(url, activity.customHeaders)
            }
            // Returning true cancels the load in the popup, which is destroyed once its URL has
            // been passed on.
            view?.destroy()
            return true
        }
        return false
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        if (activity.shouldOpenExternally(url)) {
            activity.openExternalUrl(url)
        } else {
            activity.webview.loadUrl(url, activity.customHeaders)
        }
        view?.destroy()
        return true
    }
}
