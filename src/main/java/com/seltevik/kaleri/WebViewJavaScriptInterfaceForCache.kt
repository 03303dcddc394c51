/*
 * Exposes the methods the page calls on its "app" object and turns each into a callback supplied
 * by the owner. Every method hands its work to runOnUiThread so the callbacks may touch views, and
 * it returns without waiting for that work. The page therefore gets answers only through whatever
 * the callbacks later load into the WebView.
 */
package com.seltevik.kaleri

import android.webkit.JavascriptInterface

/**
 * The "app" object of the page. The page calls it on the WebView's background thread, so every
 * call is handed to the UI thread before its callback runs.
 */
class WebViewJavaScriptInterfaceForCache(
    private val activity: MainActivity,
    private val onFcm: () -> Unit,
    private val onAndroidVersion: () -> Unit,
    private val onRequestCamera: () -> Unit,
    private val onCheckCamera: () -> Unit,
    private val onNoInternet: () -> Unit,
    private val onRateApp: () -> Unit,
    private val onReserved: () -> Unit,
    private val onMarket: () -> Unit,
    private val onClearCache: () -> Unit,
    private val onReload: () -> Unit,
    private val onPay: (String?, Int) -> Unit,
    private val onSendLogs: (String) -> Unit,
) {
    @JavascriptInterface
    fun get_fcm() = activity.runOnUiThread(onFcm)

    @JavascriptInterface
    fun get_android_version() = activity.runOnUiThread(onAndroidVersion)

    @JavascriptInterface
    fun req_camera() = activity.runOnUiThread(onRequestCamera)

    @JavascriptInterface
    fun check_camera() = activity.runOnUiThread(onCheckCamera)

    @JavascriptInterface
    fun no_internet() = activity.runOnUiThread(onNoInternet)

    @JavascriptInterface
    fun rate_app() = activity.runOnUiThread(onRateApp)

    @JavascriptInterface
    fun reserved() = activity.runOnUiThread(onReserved)

    @JavascriptInterface
    fun get_market() = activity.runOnUiThread(onMarket)

    @JavascriptInterface
    fun clear_cache() = activity.runOnUiThread(onClearCache)

    @JavascriptInterface
    fun reload() = activity.runOnUiThread(onReload)

    /**
     * The arguments are captured in the lambda. payment_type is nullable, so a null value from
     * JavaScript still arrives, and service_id takes the page's number as an Int.
     */
    @JavascriptInterface
    fun pay(payment_type: String?, service_id: Int) = activity.runOnUiThread { onPay(payment_type, service_id) }

    @JavascriptInterface
    fun send_logs_to_server(logs: String) = activity.runOnUiThread { onSendLogs(logs) }
}
