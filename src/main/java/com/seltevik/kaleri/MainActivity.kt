/*
 * Hosts the portal site in a full-screen WebView and decides, link by link, whether a URL loads
 * inside it or opens in another app. It also swaps overlay panels (splash, delayed loading, error,
 * no internet) as each load goes along. A load goes retryLoading → attemptLoad → an optional
 * reachability probe → onUrlReady, which loads the URL with customHeaders. When the page finishes,
 * validatePageContent sorts it as an offline placeholder, a blank page or ready, and the first two
 * get a bounded number of reloads before the no-internet panel shows. The page reaches native
 * actions through a JavaScript bridge named "app", and native code answers by calling the page's
 * global functions through javascript: URLs.
 */
package com.seltevik.kaleri

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.os.LocaleListCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Caps the automatic reloads made by handleOfflinePlaceholderDetected and
         * handleBlankPageDetected. With 2, a page that keeps coming back blank is loaded three
         * times: counter 0→1 reload, 1→2 reload, then 2 < 2 fails and the no-internet panel shows.
         */
        private const val MAX_PAGE_LOAD_RETRIES = 2
        const val PAGE_LOAD_TIMEOUT = 12000L
        /**
         * Package id put into every store link built by openPlayStoreForRating and
         * fallbackToWebMarket.
         */
        private const val REVIEW_PACKAGE_ID = "com.seltevik.kaleri"
    }

    /**
     * Public and lateinit. Methods that fragment callbacks or handlers can reach check
     * ::webview.isInitialized before touching it.
     */
    lateinit var webview: WebView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var splashOverlay: RelativeLayout
    private lateinit var btnCopyLogs: Button
    private lateinit var devModeContainer: LinearLayout
    private lateinit var etDevUrl: EditText
    private lateinit var btnDevGo: Button

    // Console logging configuration - disabled by default, enable for debugging
    private var enableConsoleLogging = false
    // Developer mode - set to false to hide dev UI
    private var devMode = false

    /**
     * Holds the result of the most recent checkInternet call; nothing else writes it.
     */
    var isOnline = true
    /**
     * Set by attemptLoad and by shouldOverrideUrlLoading for links that stay in the WebView.
     * retryLoading falls back to it when no target is given, and onBackPressed compares it with
     * App.MAIN_ADDRESS to choose between going back and starting the exit sequence.
     */
    var currentURL = ""
    var defaultUserAgent = ""
    /**
     * True for App.EXIT_INTERVAL after the first back press at the root page. A second press
     * inside that window finishes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Language found by the background detection in onCreate. It stays null until applyLanguage
     * runs, and until then onPageFinished injects nothing.
     */
    private var preferredLanguage: String? = null
    /**
     * Set on every onPageStarted and by applyLanguage, and cleared right after select_language is
     * injected, so the language goes to each loaded page at most once.
     */
    private var shouldInjectLanguage = false
    /**
     * False from onPageStarted until onPageContentReady. While false, the first
     * offline-placeholder verdict on a load is rechecked instead of acted on.
     */
    private var hasPageContentLoaded = false
    /**
     * Counts the automatic reloads for the current target. attemptLoad, swipe-to-refresh and
     * onPageContentReady reset it to 0. onPageStarted does not, so the count carries across the
     * reloads it triggers.
     */
    private var pageLoadRetryCount = 0
    /**
     * Set when navigation reaches the host's default crash page. The error panel's retry then goes
     * to App.MAIN_ADDRESS instead of currentURL and clears the flag.
     */
    var isSiteCrash = false
    private var isPageLoading = false

    /**
     * Kept in a field so the Snackbar's own action lambda can dismiss it.
     */
    private lateinit var snack: Snackbar

    /*Fragments Loading Control*/
    private var isFirstLoad = true
    /**
     * Main-looper handler that runs the delayed loading panel.
     */
    private var loadingHandler = Handler(Looper.getMainLooper())
    /**
     * At most one pending loading-panel task. showFrgLoading replaces it, and hideFrgLoading and
     * onDestroy cancel it.
     */
    private var loadingRunnable: Runnable? = null

    /**
     * Created once in onCreate. Its cancel callback hides the loading panel and shows the WebView
     * again.
     */
    private lateinit var loadingDFF: DialogLoading

    /*Fragments Error Control*/
    private lateinit var fragmentError: FragmentError
    /**
     * Created once in onCreate with a retry delegate that re-probes and reloads the current
     * target.
     */
    private lateinit var fragmentNoNet: FragmentNoInternet

    /**
     * The WebView's pending file-input callback. onShowFileChooser stores it, and onActivityResult
     * for request code 100 answers it exactly once and then clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * A "file:" URI string for the temporary camera photo. It is used as the chooser result when
     * the camera returns RESULT_OK without data.
     */
    private var cameraPhotoPath: String? = null
    /**
     * Set just before a store activity is launched. onResume reports rate_result('1') and clears
     * it. A failed launch clears it and reports '0' instead.
     */
    private var pendingRateResultOnResume = false

    /**
     * Request code sent with the notification permission request. onRequestPermissionsResult only
     * branches on code 1.
     */
    private val NOTIFICATION_REQUEST_PERMISSIONS = 4
    private val NOTIFICATION_PERMISSION = arrayOf(
        Manifest.permission.POST_NOTIFICATIONS
    )

    //For Multiple Versions
    private var currentVersionApp = "site"
    /**
     * One-shot guard for each load: the first offline-placeholder verdict is rechecked after 800
     * ms before any reload or panel. onPageStarted and onPageContentReady reset it.
     */
    private var deferredOfflineCheck = false
    /**
     * Main-looper handler for the delayed content recheck, so the check runs on the UI thread
     * where evaluateJavascript must be called.
     */
    private val contentValidationHandler = Handler(Looper.getMainLooper())
    /**
     * Handle to the pending recheck so it can be cancelled when a new page starts, when content is
     * ready, or in onDestroy.
     */
    private var pendingOfflineValidation: Runnable? = null
    
    // Memory usage monitoring
    private val memoryHandler = Handler(Looper.getMainLooper())
    /**
     * Self-rescheduling task started at the end of onCreate and removed in onDestroy. Each run
     * measures heap use against the VM's maximum heap.
     */
    private val memoryCheckRunnable = object : Runnable {
        override fun run() {
            // Check memory usage
            val runtime = Runtime.getRuntime()
            val usedMemory = (runtime.totalMemory() - runtime.freeMemory()).toDouble()
            val maxMemory = runtime.maxMemory().toDouble()
            // Example: 180 MB used of a 200 MB maximum gives 90, which is above 85, so a
            // collection is requested. 150 MB gives 75 and nothing happens.
            val memoryUsagePercent = (usedMemory / maxMemory) * 100
            
            if (memoryUsagePercent > 85) {
                // High memory usage - perform cleanup
                System.gc()
            }
            
            // Schedule next check
            memoryHandler.postDelayed(this, 10000) // Check every 10 seconds
        }
    }
    
    // Shared OkHttpClient instance
    private val okHttpClient: OkHttpClient by lazy(OkHttpClientFactory)

    /**
     * Lowercases a fixed label and tests it by substring, in order. The first test that matches
     * wins, and anything unmatched yields "site". onCreate stores the result in currentVersionApp,
     * which feeds the x-app-source header, the page's set_market call and the choice of store in
     * openPlayStoreForRating.
     */
    private fun resolveMarketFromFlavor(): String {
        val f = "myKet".lowercase()
        return when {
            "myket" in f -> "myket"
            "cafebazaar" in f || "bazar" in f || "bazaar" in f -> "bazar"
            else -> "site"
        }
    }
    
    fun shouldOpenExternally(url: String): Boolean {
        val lowerUrl = url.lowercase()
        
        // Check if URL has non-HTTP/HTTPS schemes (intents, market, etc.)
        val hasCustomScheme = lowerUrl.startsWith("tel:") ||
                lowerUrl.startsWith("sms:") ||
                lowerUrl.startsWith("mailto:") ||
                lowerUrl.startsWith("intent:") ||
                lowerUrl.startsWith("market:") ||
                lowerUrl.startsWith("myket:") ||
                lowerUrl.startsWith("bazaar:") ||
                lowerUrl.startsWith("instagram:") ||
                lowerUrl.startsWith("tg:") ||
                lowerUrl.startsWith("whatsapp:")
        
        // Check for known external domains
        val isExternalDomain = lowerUrl.contains("instagram.com") ||
                lowerUrl.contains("whatsapp.com") ||
                lowerUrl.contains("maps.google.com") ||
                lowerUrl.contains("bahamta.com")

        // Any other web site opens outside too, so that it never gets the "app" bridge
        val isOtherSite = (lowerUrl.startsWith("http:") || lowerUrl.startsWith("https:")) && !isPortalUrl(Uri.parse(url))
        
        // The three tests are combined with OR, so one match is enough to hand the URL to
        // openExternalUrl.
        return hasCustomScheme || isExternalDomain || isOtherSite
    }

    /**
     * Compares only the hosts, ignoring case, with the host of App.BASE_WEB_URL. Scheme, port and
     * path are not compared, so the http and https forms of the portal host both count. Also used
     * to gate camera grants in onPermissionRequest.
     */
    private fun isPortalUrl(url: Uri) = url.host.equals(Uri.parse(App.BASE_WEB_URL).host, ignoreCase = true)
    
    /**
     * "intent:" URLs are parsed into the intent they describe, and every other URL becomes a plain
     * VIEW intent. If there is no handler or the parse fails, the error is only logged and the
     * user sees nothing.
     */
    fun openExternalUrl(url: String) {
        try {
            // Open all external URLs/intents directly in browser or external app
            val intent = (if (url.startsWith("intent:", ignoreCase = true)) Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                else Intent(Intent.ACTION_VIEW, Uri.parse(url))).apply {
                // Adding the browsable category and clearing component and selector means only
                // activities that accept browsable links can take the intent. An "intent:" URL
                // therefore cannot name one component directly.
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("WebView", "Failed to open external URL: $url", e)
        }
    }

    /**
     * Only http and https links go to DownloadManager. Schemes such as blob: or data:, and URLs
     * that fail to parse, return false.
     */
    private fun shouldHandleWithDownloadManager(url: String): Boolean {
        val parsedUrl = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        return when (parsedUrl.scheme?.lowercase()) {
            "http", "https" -> true
            else -> false
        }
    }

    /**
     * Called by the WebView download listener. It guesses a file name, copies the WebView session
     * onto the request and saves the file into the public Downloads folder. Unsupported links and
     * any exception while building or enqueuing end in a toast, not a crash.
     */
    private fun enqueueWebViewDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        if (!shouldHandleWithDownloadManager(url)) {
            Log.w("WebViewDownload", "Ignoring unsupported download URL: $url")
            Toast.makeText(applicationContext, "Unsupported download link", Toast.LENGTH_LONG).show()
            return
        }

        val rawFileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        // guessFileName uses the URL, Content-Disposition and MIME type. If it comes back blank,
        // the name becomes "download-" followed by the current epoch milliseconds.
        val fileName = rawFileName.ifBlank { "download-${System.currentTimeMillis()}" }

        try {
            val request = DownloadManager.Request(url.toUri()).apply {
                setMimeType(mimeType)
                // Copies the WebView's cookies for this URL onto the request, so a download that
                // needs the signed-in session is sent with the same cookies. Blank or missing
                // cookies add no header.
                CookieManager.getInstance().getCookie(url)
                    ?.takeIf { cookie -> cookie.isNotBlank() }
                    ?.let { cookie -> addRequestHeader("Cookie", cookie) }
                // The listener passes the page's user agent, or the WebView's own when that is
                // null. A blank value adds no header.
                userAgent?.takeIf { it.isNotBlank() }?.let { ua ->
                    addRequestHeader("User-Agent", ua)
                }
                setTitle(fileName)
                setDescription("Downloading file...")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                allowScanningByMediaScanner()
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }

            val downloadManager =
                getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
            Toast.makeText(applicationContext, "Downloading: $fileName", Toast.LENGTH_LONG).show()
        } catch (exception: Exception) {
            Log.e("WebViewDownload", "Failed to enqueue download for $url", exception)
            Toast.makeText(applicationContext, "Download failed to start", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * True only when every listed permission is granted. An empty array gives true.
     */
    private fun arePermissionsGranted(permissions: Array<String>): Boolean {
        return permissions.all { permission ->
            ContextCompat.checkSelfPermission(this, permission) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Setup order matters here. Views and insets come first, then refresh, cookies, overlay
     * fragments, removal of restored fragments, WebView settings, the bridge and the clients. The
     * first load is posted, so it runs after onCreate returns and finds the clients and bridge
     * already in place.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enable edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        // Forces light mode, to match the dark system-bar icons set below.
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO
        )
        setContentView(R.layout.activity_main)

        // Must run before the bridge and customHeaders read currentVersionApp.
        currentVersionApp = resolveMarketFromFlavor()

        swipeRefreshLayout = findViewById(R.id.swipeRefresh)
        webview = findViewById(R.id.webview)
        btnCopyLogs = findViewById(R.id.btnCopyLogs)
        devModeContainer = findViewById(R.id.devModeContainer)
        etDevUrl = findViewById(R.id.etDevUrl)
        btnDevGo = findViewById(R.id.btnDevGo)
        splashOverlay = findViewById(R.id.splashOverlay)

        // Setup splash overlay with version info
        setupSplashOverlay()
        
        // Setup copy logs button
        setupCopyLogsButton()
        
        // Setup developer mode
        setupDevMode()

        // Transparent status bar, white navigation bar
        window.statusBarColor = Color.TRANSPARENT
        // The status bar is transparent so content draws under it, and the insets listeners below
        // pad the views to make room.
        window.navigationBarColor = Color.WHITE
        
        // Set status bar icons to dark (for light backgrounds)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 and up can darken both status and navigation icons. API 23–25 supports only
            // the status-bar flag, so that branch sets only that one.
            WindowCompat.getInsetsController(window, window.decorView)?.apply {
                isAppearanceLightNavigationBars = true
                isAppearanceLightStatusBars = true
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WindowCompat.getInsetsController(window, window.decorView)?.apply {
                isAppearanceLightStatusBars = true
            }
        }
        
        // Apply window insets to swipeRefreshLayout
        ViewCompat.setOnApplyWindowInsetsListener(swipeRefreshLayout) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // The decor no longer fits system windows, so each container pads its top and bottom
            // by the system bar sizes. It returns the insets unconsumed so child views still
            // receive them.
            view.updatePadding(
                top = systemBars.top,
                bottom = systemBars.bottom
            )
            insets
        }
        
        // Apply window insets to splash overlay
        ViewCompat.setOnApplyWindowInsetsListener(splashOverlay) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(
                top = systemBars.top,
                bottom = systemBars.bottom
            )
            insets
        }
        
        // Apply window insets to fragment containers
        val frgError = findViewById<FrameLayout>(R.id.frmContainerError)
        val frgNoNet = findViewById<FrameLayout>(R.id.frmContainerNoNet)
        val frgLoading = findViewById<FrameLayout>(R.id.frmContainerLoading)
        
        // The error and no-internet containers get the same padding, so their fragments don't draw
        // under the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(frgError) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(
                top = systemBars.top,
                bottom = systemBars.bottom
            )
            insets
        }
        
        ViewCompat.setOnApplyWindowInsetsListener(frgNoNet) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updatePadding(
                top = systemBars.top,
                bottom = systemBars.bottom
            )
            insets
        }
        
        // Swipe-to-refresh starts only when the WebView is at its top. canScrollVertically(-1) is
        // true while there is content above.
        swipeRefreshLayout.setOnChildScrollUpCallback { _, _ ->
             webview.canScrollVertically(-1)
        }

        // Online: clears panels, resets the retry count and reloads the current page. Offline:
        // stops the spinner and shows the no-internet panel without reloading.
        swipeRefreshLayout.setOnRefreshListener {
            if (checkInternet()) {
                hideFrgError()
                hideFrgNoNet()
                showFrgLoading()
                pageLoadRetryCount = 0
                webview.reload()
            } else {
                stopRefreshingIndicator()
                showFrgNoNet()
            }
        }

        CookieManager.getInstance().setAcceptCookie(true)
        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are switched on for this WebView in particular, since the setting
        // applies to each view.
        cookieManager.setAcceptThirdPartyCookies(webview, true)

        if (!::loadingDFF.isInitialized) {
            // The loading fragment's cancel hides the loading container and makes the WebView
            // visible again.
            loadingDFF = DialogLoading.newInstance(object : DialogLoading.Interaction {
                override fun onCancel() {
                    hideFrgLoading()
                }
            })
        }

        if (!::fragmentError.isInitialized) {
            // After the crash page, retry goes to the main address. Otherwise it re-probes and
            // reloads the current target.
            fragmentError = FragmentError.newInstance(object : FragmentError.Interaction {
                override fun onTry() {
                    if (isSiteCrash) {
                        isSiteCrash = false
                        retryLoading(forcePing = true, targetUrl = App.MAIN_ADDRESS)
                    } else {
                        retryLoading(forcePing = true)
                    }
                }
            })
        }

        if (!::fragmentNoNet.isInitialized) {
            fragmentNoNet = FragmentNoInternet.newInstance(object : FragmentNoInternet.Interaction {
                override fun onTry() {
                    retryLoading(forcePing = true)
                }
            })
        }

        // Overlays that the system restores come back without their delegates: drop them, so that
        // the show methods put in the ones made above
        supportFragmentManager.beginTransaction().apply {
            // commitNow finishes the removal before any later replace puts the freshly built
            // fragments into the containers. DialogPayment is kept, so an open payment dialog
            // survives recreation.
            supportFragmentManager.fragments.filter { it !is DialogPayment }.forEach { remove(it) }
        }.commitNow()

        val ws = webview.settings
        ws.builtInZoomControls = false
        ws.setSupportZoom(false)

        // Posting runs this after the first layout pass and after the rest of onCreate. It also
        // asks for notification permission on API 33 and up.
        splashOverlay.post {
            getNotifPermission()
            // A "page" extra other than "main" is appended to the base URL. For example, "orders"
            // loads BASE_WEB_URL + "/orders". A missing extra or "main" loads App.MAIN_ADDRESS.
            val page = intent.getStringExtra("page")?.takeIf { it != "main" }
            retryLoading(forcePing = true, targetUrl = page?.let { "${App.BASE_WEB_URL}/$it" } ?: App.MAIN_ADDRESS)
        }

        // Detection runs on the IO dispatcher, and the result is applied back on the main thread
        // because lifecycleScope uses it. A null result changes nothing, and the job is cancelled
        // if the activity is destroyed first.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { LanguageUtils.detectLanguageWithScoring(this@MainActivity) }
                ?.let { applyLanguage(it) }
        }

        val webSettings = webview.settings
        // Core functionality settings
        webSettings.javaScriptEnabled = true
        // JavaScript is needed for the bridge and for every javascript: call below.
        // Multiple-window support is what routes target=_blank and window.open through
        // onCreateWindow.
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true

        webSettings.loadsImagesAutomatically = true
        webSettings.blockNetworkImage = false
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.saveFormData = true
        webSettings.setSupportMultipleWindows(true)

        // Zoom settings
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false

        // Performance best practices
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        // Compatibility mode lets the WebView decide which insecure subresources an https page may
        // still load, rather than blocking all of them.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // Enable plugins and wide viewport
        webSettings.pluginState = WebSettings.PluginState.ON
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true

        // Enable hardware acceleration
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        CookieManager.getInstance().setAcceptCookie(true)

        CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true)

        // Ensure user agent includes Chrome for better compatibility
        val userAgent = webview.settings.userAgentString
        // Appends a Chrome token only when the default string has no "Chrome/" in it. Otherwise
        // the default is kept as it is.
        webview.settings.userAgentString =
            userAgent?.let {
                if (!it.contains("Chrome/")) "$it Chrome/120.0.0.0 Mobile Safari/537.36" else it
            }

        // JavaScript-interface methods are called on a WebView background thread, which is why
        // most of these lambdas go through runOnUiThread before touching the WebView. They are
        // matched by position to the interface's constructor, so reordering them changes which
        // page call triggers which action. The page reaches them under the global name "app".
        webview.addJavascriptInterface(
            WebViewJavaScriptInterfaceForCache(
                this,
                {
                    runOnUiThread {
                        val fcmId = App.fcmId
                        // Passes App.fcmId to the page's set_fcm function as a quoted string
                        // argument.
                        webview.loadUrl("javascript: set_fcm(" + "'" + fcmId + "'" + ")")
                    }
                },
                {
                    runOnUiThread {
                        val pInfo = packageManager.getPackageInfo(packageName, 0)
                        val versionName = pInfo.versionName
                        runOnUiThread {
                            webview.loadUrl("javascript: set_android_version(" + "'" + versionName + "'" + ")")
                        }
                    }
                },
                {
                    runOnUiThread {
                        // If camera permission is already held, the page gets req_camera_res('1')
                        // at once. Otherwise the system dialog is shown, and the answer arrives
                        // later in onRequestPermissionsResult under request code 1.
                        if (arePermissionsGranted(arrayOf(Manifest.permission.CAMERA))) {
                            showMsgLog("req_camera_res 1")
                            webview.loadUrl("javascript: req_camera_res('1')")
                        } else {
                            ActivityCompat.requestPermissions(
                                this@MainActivity,
                                arrayOf(Manifest.permission.CAMERA),
                                1
                            )
                            // Also asks for notification permission, which only happens on API 33
                            // and up when it is not yet granted.
                            getNotifPermission()
                            showMsgLog("req_camera move for perm")
                        }
                    }
                },
                {
                    runOnUiThread {
                        // Check-only variant: it reports '1' or '0' and never shows a permission
                        // dialog.
                        val isGranted = arePermissionsGranted(arrayOf(Manifest.permission.CAMERA))
                        if (isGranted) {
                            webview.loadUrl("javascript: req_camera_res('1')")
                            showMsgLog("req_camera_res 1")
                        } else {
                            webview.loadUrl("javascript: req_camera_res('0')")
                            showMsgLog("req_camera_res 0")
                        }
                    }
                },
                {
                    showFrgNoNet()
                },
                {
                    // Opens the store page for this app's market. The page later gets rate_result
                    // from onResume or from the failure branch.
                    openPlayStoreForRating(this@MainActivity)
                },
                {
                },
                {
                    runOnUiThread {
                        // Tells the page which market label this build resolved to.
                        webview.loadUrl("javascript: set_market(" + "'" + currentVersionApp + "'" + ")")
                    }
                },
                {
                    runOnUiThread {
                        // With numDays 0, the cutoff is "now", so almost every file in the app
                        // cache directory is deleted. WebView cache, history and all cookies are
                        // then cleared before the reload, so the page starts over without its
                        // session.
                        clearCache(this@MainActivity, 0)
                        webview.clearCache(true)
                        webview.clearHistory()
                        CookieManager.getInstance().removeAllCookies(null)
                        CookieManager.getInstance().flush()
                        webview.reload()
                    }
                },
                {
                    runOnUiThread {
                        webview.reload()
                    }
                },
                {
                    // Stores serviceId as text under "us_id", then shows the payment dialog. A
                    // null payment_type throws at the !! before any dialog appears.
                    payment_type, serviceId ->

                    SharedPreferencesHelper(App.context).sharedPreferencesSave("us_id", serviceId.toString())
                    runOnUiThread {
                    }
                    val dialogPay: DialogPayment =
                        DialogPayment.newInstance(payment_type!!, DialogPaymentInteraction(this@MainActivity))
                    dialogPay.show(supportFragmentManager, "dialogPay")
                },
                {
                    actionText ->
                    runOnUiThread {
                        // Sending blocks on the network, so it runs on the IO dispatcher.
                        lifecycleScope.launch(Dispatchers.IO) {
                            sendLogsToServer(actionText)
                        }
                    }
                }
            ),
            "app"
        )

        if (savedInstanceState != null) {
            // Restores the back/forward list and page state that were saved in the bundle.
            webview.restoreState(savedInstanceState)
        }

        webview.webChromeClient = object : WebChromeClient() {
            // Every console message goes to Logcat, whatever enableConsoleLogging says. That flag
            // only controls the in-page buffer.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                if (consoleMessage != null) {
                    val message = consoleMessage.message()
                    Log.d("WebViewConsole", "[${consoleMessage.messageLevel()}] ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()} $message")
                }
                return super.onConsoleMessage(consoleMessage)
            }
            
            // Each popup gets its own WebView, handled by PopupWebViewClient and never added to
            // the layout. It is handed back through the transport message. Returning false when
            // the message carries no transport tells the WebView that no window was opened.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // Handle popup windows
                val wvTransport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                val newWebView = WebView(this@MainActivity)
                newWebView.settings.javaScriptEnabled = true
                newWebView.settings.domStorageEnabled = true
                newWebView.settings.javaScriptCanOpenWindowsAutomatically = true
                newWebView.settings.setSupportMultipleWindows(true)
                newWebView.webViewClient = PopupWebViewClient(this@MainActivity)
                wvTransport.webView = newWebView
                resultMsg?.sendToTarget()
                return true
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning true commits to answering this callback, and onActivityResult does
                // that once the chooser closes.
                this@MainActivity.filePathCallback = filePathCallback
                openFileChooser()
                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Not cancelable, so the dialog always ends in confirm or cancel and the page's
                // waiting confirm() gets an answer.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(
                        getString(R.string.dialog_confirm)
                    ) { _, _ -> result?.confirm() }
                    .setNegativeButton(
                        getString(R.string.dialog_back)
                    ) { _, _ -> result?.cancel() }
                    .setCancelable(false)
                    .show()
                return true
            }

            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Alert uses the same two-button dialog. Either button completes the JsResult, so
                // the page's alert() returns.
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(
                        getString(R.string.dialog_confirm)
                    ) { _, _ -> result?.confirm() }
                    .setNegativeButton(
                        getString(R.string.dialog_back)
                    ) { _, _ -> result?.cancel() }
                    .setCancelable(false)
                    .show()
                return true
            }

            // Only video capture is ever granted, and only to pages whose origin host is the
            // portal. Example: a portal request for video and audio gets video only, while any
            // request from another host, or one for audio only, is denied.
            override fun onPermissionRequest(request: PermissionRequest) {
                val resources = request.resources
                val allowedResources = mutableListOf<String>()

                for (resource in resources) {
                    if (resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                        allowedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                    }
                }

                if (allowedResources.isNotEmpty() && isPortalUrl(request.origin)) {
                    request.grant(allowedResources.toTypedArray())
                } else {
                    request.deny()
                }
            }
        }

        // Every WebView download goes to DownloadManager. A null user agent falls back to the
        // WebView's own.
        webview.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            enqueueWebViewDownload(
                url = url,
                userAgent = userAgent ?: webview.settings.userAgentString,
                contentDisposition = contentDisposition,
                mimeType = mimeType
            )
        }

        webview.webViewClient = object : WebViewClient() {
            // The default implementation returns null, which lets the WebView fetch the resource
            // from the network itself. An exception is logged and also treated as null.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // Allow all content to load normally
                return try {
                    super.shouldInterceptRequest(view, request)
                } catch (e: Exception) {
                    Log.e("WebView", "Error loading resource: ${request?.url}", e)
                    null
                }
            }
            
            // HTTP errors are only logged. Error and no-internet panels come from onReceivedError
            // and validatePageContent.
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                Log.w("WebView", "HTTP error loading ${request?.url}: ${errorResponse?.statusCode}")
            }
            
            // Checks run in order: the two fixed roots are redirected to the default main address,
            // the crash page shows the error panel, external links are handed off, and anything
            // left loads in place.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                // Handle domain redirects
                if (url.equals("https://app-main.example", true) || url.equals("https://app-main.example/", true)) {
                    attemptLoad(App.DEFAULT_MAIN_ADDRESS, forcePing = false)
                    return true
                }
                if (url.equals("https://app-alt.example", true) || url.equals("https://app-alt.example/", true)) {
                    attemptLoad(App.DEFAULT_MAIN_ADDRESS, forcePing = false)
                    return true
                }
                
                // Handle crash defaultwebpage
                if (url.contains("defaultwebpage.cgi")) {
                    clearCache(this@MainActivity, 0)
                    isSiteCrash = true
                    showFrgError()
                    return true
                }
                
                // Handle all external URLs/intents - open them in browser or external app
                if (shouldOpenExternally(url)) {
                    openExternalUrl(url)
                    return true // Block WebView load, let external app handle it
                }

                // Only in-place navigations update currentURL. Returning false lets the WebView
                // load it.
                currentURL = url
                return false
            }

            // Runs for each finished load, including failed ones. It hides the splash, pushes the
            // language once, optionally injects the log buffer, and then decides through
            // validatePageContent whether the page really has content.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideSplashOverlay()
                preferredLanguage?.let {
                    if (shouldInjectLanguage) {
                        // Posted so the injection runs after the WebView has finished its own
                        // page-finished handling.
                        webview.post {
                            webview.loadUrl("javascript: select_language('$it')")
                        }
                        shouldInjectLanguage = false
                    }
                }
                // Inject console logging script if enabled
                if (enableConsoleLogging) {
                    injectConsoleLoggingScript()
                }
                validatePageContent()
            }

            // Instead of showing an error straight away, it probes the main address and lets
            // ReceivedErrorListener decide what to show.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                stopRefreshingIndicator()
                probeMainAddress(ReceivedErrorListener(this@MainActivity))
            }

            // Resets the per-load state and re-arms the delayed loading panel, language injection
            // and offline deferral. It also drops any recheck still pending from the previous
            // page.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showFrgLoading()
                shouldInjectLanguage = true
                hasPageContentLoaded = false
                deferredOfflineCheck = false
                clearPendingOfflineValidation()
                updateDevModeUrl(url)
            }
        }
        
        // Start memory monitoring
        memoryHandler.postDelayed(memoryCheckRunnable, 10000)
    }

    /**
     * POST_NOTIFICATIONS exists only from API 33, so earlier versions skip the request.
     */
    private fun getNotifPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    NOTIFICATION_PERMISSION,
                    NOTIFICATION_REQUEST_PERMISSIONS
                )
            }
        }
    }
    
    /**
     * Opens this app's system details screen, where a permission denied with "don't ask again" can
     * still be granted.
     */
    private fun goToSettings() {
        val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        myAppSettings.data = Uri.fromParts("package", packageName, null)
        startActivity(myAppSettings)
    }

    /**
     * Only code 1, the camera request from the bridge, is handled. The page receives '1' when
     * every permission is granted, '0' for a plain denial, and '-1' plus a settings redirect when
     * the system will no longer ask. The loop stops at the first permission that can't be asked
     * again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> { // CAMERA_PERMISSION
                var granted = true
                var permanentlyDenied = false
                var deniedPermission = ""
                
                for (i in grantResults.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false
                        
                        // Check if user checked "Don't ask again"
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            permanentlyDenied = true
                            deniedPermission = permissions[i]
                            break
                        }
                    }
                }
                
                if (granted) {
                    webview.loadUrl("javascript: req_camera_res('1')")
                    showMsgLog("req_camera_res 1")
                } else if (permanentlyDenied) {
                    // User checked "Don't ask again" - redirect to settings
                    Toast.makeText(
                        this,
                        getString(R.string.permission_enable_in_settings, deniedPermission),
                        Toast.LENGTH_LONG
                    ).show()
                    webview.loadUrl("javascript: req_camera_res('-1')")
                    showMsgLog("req_camera_res -1")
                    goToSettings()
                } else {
                    // User just denied - no toast needed
                    webview.loadUrl("javascript: req_camera_res('0')")
                    showMsgLog("req_camera_res 0")
                }
            }
        }
    }

    private fun loadWebView() {
        retryLoading(forcePing = true, targetUrl = App.MAIN_ADDRESS)
    }

    /**
     * Target priority is the explicit URL first, then currentURL when it isn't blank, then
     * App.MAIN_ADDRESS.
     */
    private fun retryLoading(forcePing: Boolean = true, targetUrl: String? = null) {
        val target = targetUrl ?: currentURL.ifBlank { App.MAIN_ADDRESS }
        attemptLoad(target, forcePing)
    }

    /**
     * Sets currentURL and resets the retry count before loading, so every explicit load starts
     * with a full set of retries. With forcePing, an unreachable server on a connected device
     * still loads, leaving failures to the WebView's error path. The no-internet panel appears
     * only when the device has no connection.
     */
    private fun attemptLoad(targetUrl: String, forcePing: Boolean = false) {
        currentURL = targetUrl
        pageLoadRetryCount = 0
        showFrgLoading()

        if (forcePing) {
            probeMainAddress { reachable ->
                if (reachable) {
                    onUrlReady(targetUrl)
                } else {
                    if (checkInternet()) {
                        onUrlReady(targetUrl)
                    } else {
                        hideFrgError()
                        showFrgNoNet()
                    }
                }
            }
        } else {
            if (checkInternet()) {
                onUrlReady(targetUrl)
            } else {
                hideFrgError()
                showFrgNoNet()
            }
        }
    }

    /**
     * Clears every error panel and the refresh spinner before loading. The custom headers go only
     * with this request, not with links the page follows afterwards.
     */
    private fun onUrlReady(targetUrl: String) {
        hideFrgError()
        hideFrgNoNet()
        hideNoNet()
        stopRefreshingIndicator()
        webview.loadUrl(targetUrl, customHeaders)
    }

    /**
     * Shows the installed version name on the splash. A missing package entry leaves the label
     * unchanged.
     */
    private fun setupSplashOverlay() {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = pInfo.versionName
            val versionLabel = findViewById<TextView>(R.id.splashVersion)
            versionLabel.text = " Version: $versionName"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Waits 1 s, then fades out over 300 ms and sets the splash to GONE. Once it is GONE, later
     * page finishes skip it.
     */
    private fun hideSplashOverlay() {
        if (::splashOverlay.isInitialized && splashOverlay.visibility == View.VISIBLE) {
            Handler(Looper.getMainLooper()).postDelayed({
                splashOverlay.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        splashOverlay.visibility = View.GONE
                    }
                    .start()
            }, 1000)
        }
    }

    /**
     * The script marks the window as injected, so it runs once per document. Each new document
     * gets its own buffer, capped at 500 entries by dropping the oldest. Every 30 s a non-empty
     * buffer is sent through app.send_logs_to_server and then emptied.
     */
    private fun injectConsoleLoggingScript() {
        if (!enableConsoleLogging) return
        webview.post {
            val script = """
                (function() {
                    if (window.consoleLogsInjected) return;
                    window.consoleLogsInjected = true;

                    window.consoleLogs = [];

                    var originalLog = console.log;
                    var originalWarn = console.warn;
                    var originalError = console.error;
                    var originalInfo = console.info;
                    var originalDebug = console.debug;

                    function captureLog(type, args) {
                        try {
                            var message = Array.prototype.slice.call(args).map(function(arg) {
                                if (typeof arg === 'object') {
                                    try {
                                        return JSON.stringify(arg);
                                    } catch (e) {
                                        return String(arg);
                                    }
                                }
                                return String(arg);
                            }).join(' ');

                            window.consoleLogs.push({
                                type: type,
                                message: message,
                                timestamp: new Date().toISOString()
                            });

                            // Keep only last 500 logs to prevent memory issues
                            if (window.consoleLogs.length > 500) {
                                window.consoleLogs.shift();
                            }
                        } catch (e) {
                            // Silently ignore errors in logging
                        }
                    }

                    console.log = function() {
                        captureLog('log', arguments);
                        originalLog.apply(console, arguments);
                    };

                    console.warn = function() {
                        captureLog('warn', arguments);
                        originalWarn.apply(console, arguments);
                    };

                    console.error = function() {
                        captureLog('error', arguments);
                        originalError.apply(console, arguments);
                    };

                    console.info = function() {
                        captureLog('info', arguments);
                        originalInfo.apply(console, arguments);
                    };

                    console.debug = function() {
                        captureLog('debug', arguments);
                        originalDebug.apply(console, arguments);
                    };

                    // Function to send logs to server
                    window.sendConsoleLogs = function() {
                        try {
                            if (window.consoleLogs.length === 0) {
                                return;
                            }
                            var logsJson = JSON.stringify(window.consoleLogs);
                            app.send_logs_to_server(logsJson);
                            window.consoleLogs = []; // Clear logs after sending
                        } catch (e) {
                            originalError.call(console, 'Error sending logs:', e);
                        }
                    };

                    // Optionally auto-send logs every 30 seconds if there are any
                    setInterval(function() {
                        if (window.consoleLogs.length > 0) {
                            window.sendConsoleLogs();
                        }
                    }, 30000);
                })();
            """.trimIndent()
            
            // The result is ignored because the script only installs hooks.
            webview.evaluateJavascript(script, null)
        }
    }
    
    /**
     * Expects a JSON array in text form. Invalid text throws and is caught, so nothing is sent.
     * The path is appended to App.MAIN_ADDRESS with no separator, so that address must end in a
     * slash. execute() blocks, so callers must be off the main thread, and the bridge calls this
     * on the IO dispatcher.
     */
    suspend fun sendLogsToServer(logs: String) {
        try {
            val jsonLogs = JSONArray(logs)
            val payload = JSONObject().apply {
                put("logs", jsonLogs)
                put("device", "android")
                put("app_version", packageManager.getPackageInfo(packageName, 0).versionName)
                put("timestamp", System.currentTimeMillis())
            }
            
            val requestBody = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())
            val request = Request.Builder()
                .url("${App.MAIN_ADDRESS}api/debug-logs")
                .post(requestBody)
                .build()
            
            // Reuse shared OkHttpClient instance
            okHttpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    withContext(Dispatchers.Main) {
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The copy button exists only while console logging is enabled. Otherwise it is GONE.
     */
    private fun setupCopyLogsButton() {
        if (enableConsoleLogging) {
            btnCopyLogs.visibility = View.VISIBLE
            btnCopyLogs.setOnClickListener {
                copyConsoleLogs()
            }
        } else {
            btnCopyLogs.visibility = View.GONE
        }
    }

    private fun setupDevMode() {
        // The developer bar is shown only when devMode is true, pre-filled with the current or
        // main address.
        if (devMode) {
            devModeContainer.visibility = View.VISIBLE
            etDevUrl.setText(currentURL.ifEmpty { App.MAIN_ADDRESS })
            btnDevGo.setOnClickListener {
                openPlayStoreForRating(App.context)
            }
        } else {
            devModeContainer.visibility = View.GONE
        }
    }
    
    /**
     * Keeps the developer URL field in step with each page start. It does nothing when dev mode is
     * off or the view isn't bound yet.
     */
    private fun updateDevModeUrl(url: String?) {
        if (devMode && ::etDevUrl.isInitialized) {
            etDevUrl.setText(url ?: "")
        }
    }

    /**
     * evaluateJavascript gives back the script's return value JSON-encoded. A returned string
     * therefore arrives wrapped in quotes with escaped inner quotes, and JSONTokener strips that
     * one layer before the object is parsed. Each entry is written as "[TYPE] timestamp", then the
     * message.
     */
    private fun copyConsoleLogs() {
        webview.evaluateJavascript(
            """
            (function() {
                if (!window.consoleLogs || window.consoleLogs.length === 0) {
                    return JSON.stringify({success: false, message: 'No logs available'});
                }
                return JSON.stringify({success: true, logs: window.consoleLogs});
            })();
        """.trimIndent()
        ) { result ->
            try {
                // "null" is what evaluateJavascript reports when the script returns nothing
                // usable.
                if (result == null || result.isBlank() || result == "null") {
                    Toast.makeText(this, "No logs available", Toast.LENGTH_SHORT).show()
                    return@evaluateJavascript
                }
                // Decode the result if it is a JSON string
                val cleanResult = if (result.startsWith("\"") && result.endsWith("\"")) {
                    JSONTokener(result).nextValue() as String
                } else {
                    result
                }
                
                val json = JSONObject(cleanResult)
                if (json.optBoolean("success", false)) {
                    val logs: JSONArray = json.getJSONArray("logs")
                    val logText = StringBuilder()
                    logText.append("=== Console Logs (${logs.length()} entries) ===\n\n")
                    
                    for (i in 0 until logs.length()) {
                        val log = logs.getJSONObject(i)
                        val type = log.getString("type").uppercase()
                        val message = log.getString("message")
                        val timestamp = log.getString("timestamp")
                        logText.append("[$type] $timestamp\n$message\n\n")
                    }
                    
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("Console Logs", logText.toString())
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, "Logs copied to clipboard (${logs.length()} entries)", Toast.LENGTH_SHORT).show()
                } else {
                    val message = json.optString("message", "No logs available")
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "Error copying logs: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Stores the language and arms a one-time injection for the next finished page. It also resets
     * App.MAIN_ADDRESS to its default and sets the app locales through AppCompat, which can
     * recreate the activity when the locale changes.
     */
    private fun applyLanguage(lang: String) {
        preferredLanguage = lang
        shouldInjectLanguage = true
        App.MAIN_ADDRESS = App.DEFAULT_MAIN_ADDRESS

        val locales = LocaleListCompat.forLanguageTags(lang)
        AppCompatDelegate.setApplicationLocales(locales)
    }

    /**
     * Picks the store intent from currentVersionApp, and each branch pins it to one store app's
     * package. NEW_TASK is added because the context may be the application context. A missing
     * store app falls back to its web page, and any other failure reports rate_result('0').
     */
    fun openPlayStoreForRating(context: Context) {
        try {
            val appPackageName = REVIEW_PACKAGE_ID
            val intent = when {
                currentVersionApp == "bazar" -> Intent(Intent.ACTION_EDIT).apply {
                    data = "bazaar://details?id=$appPackageName".toUri()
                    setPackage("com.farsitel.bazaar")
                }

                currentVersionApp == "myket" -> Intent(Intent.ACTION_VIEW).apply {
                    data = "myket://comment?id=$appPackageName".toUri()
                    setPackage("ir.mservices.market")
                }

                else -> Intent(Intent.ACTION_VIEW, "market://details?id=$appPackageName".toUri()).apply {
                    setPackage("com.android.vending")
                }
            }.apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Set before startActivity, so coming back to this activity reports the rating result
            // in onResume.
            pendingRateResultOnResume = true
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            fallbackToWebMarket(context, REVIEW_PACKAGE_ID)
        } catch (e: Exception) {
            pendingRateResultOnResume = false
            runOnUiThread {
                webview.loadUrl("javascript: rate_result('0')")
            }
        }
    }
    
    /**
     * Web fallback for the same market. If even the browser can't be started, the page gets
     * rate_result('0').
     */
    private fun fallbackToWebMarket(context: Context, appPackageName: String) {
        val url = if (currentVersionApp == "bazar") {
            "https://cafebazaar.ir/app/$appPackageName"
        } else if (currentVersionApp == "myket") {
            "https://myket.ir/app/$appPackageName"
        } else {
            "https://play.google.com/store/apps/details?id=$appPackageName"
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            pendingRateResultOnResume = true
            context.startActivity(intent)
        } catch (e: Exception) {
            pendingRateResultOnResume = false
            runOnUiThread {
                webview.loadUrl("javascript: rate_result('0')")
            }
        }
    }

    /**
     * Only request code 100, the image chooser, is handled. RESULT_OK with data returns the picked
     * URI. RESULT_OK without data means the camera wrote to the temp file, so that path is
     * returned. A cancel passes null, which closes the WebView's pending file input so later picks
     * still work.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 100) {
            val results: Array<Uri>? = if (resultCode == RESULT_OK) {
                intent?.data?.let { arrayOf(it) } ?: cameraPhotoPath?.let { arrayOf(it.toUri()) }
            } else {
                null
            }
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        }
    }

    /**
     * Any return to the activity after a store launch counts as '1'. Whether the user actually
     * left a rating is not known here.
     */
    override fun onResume() {
        super.onResume()
        if (pendingRateResultOnResume) {
            pendingRateResultOnResume = false
            runOnUiThread {
                webview.loadUrl("javascript: rate_result('1')")
            }
        }
    }
    
    /**
     * Both handlers run on the main looper. Without these removals, a pending check or loading
     * task would run against a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        clearPendingOfflineValidation()
        
        // Clean up memory monitoring
        memoryHandler.removeCallbacks(memoryCheckRunnable)
        
        // Clean up loading runnables
        loadingRunnable?.let { loadingHandler.removeCallbacks(it) }
        loadingRunnable = null
    }

    /**
     * A fresh map is built on each access. It tells the server the client is Android and which
     * market label it came from.
     */
    val customHeaders: Map<String, String> get() {
        val headers = HashMap<String, String>()
        headers["app"] = "android"
        headers["x-app-source"] = currentVersionApp
        return headers
    }

    /**
     * Cancels a loading panel still waiting to appear before hiding the container, so a load that
     * finishes quickly never shows it.
     */
    fun hideFrgLoading() {
        loadingRunnable?.let {
            loadingHandler.removeCallbacks(it)
        }
        loadingRunnable = null
        findViewById<FrameLayout>(R.id.frmContainerLoading).visibility = View.GONE
        if (::webview.isInitialized) {
            webview.visibility = View.VISIBLE
        }
    }

    fun hideFrgError() {
        findViewById<FrameLayout>(R.id.frmContainerError).visibility = View.GONE
    }

    fun hideNoNet() {
        findViewById<FrameLayout>(R.id.frmContainerNoNet).visibility = View.GONE
    }

    /**
     * Guarded because it can be reached from callbacks before the layout is bound.
     */
    private fun stopRefreshingIndicator() {
        if (::swipeRefreshLayout.isInitialized) {
            swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * The first call made during an activity's life does nothing, since the splash covers startup.
     * After that, each call restarts a 2 s timer. The panel appears only if no hideFrgLoading
     * cancels it first. Example: content ready at 1.5 s means no panel, and ready at 3 s means the
     * panel shows from 2 s to 3 s.
     */
    private fun showFrgLoading() {
        try {
            /*Show Not Now*/
            if(isFirstLoad){
                isFirstLoad = false
                return
            }

            loadingRunnable?.let {
                loadingHandler.removeCallbacks(it)
            }

            loadingRunnable = Runnable {
                try {
                    val transactionLoading = supportFragmentManager.beginTransaction()
                    transactionLoading.replace(R.id.frmContainerLoading, loadingDFF)
                        .commit()
                    loadingDFF.setAutoHide()
                    findViewById<FrameLayout>(R.id.frmContainerLoading).visibility =
                        View.VISIBLE
                    if (::webview.isInitialized) {
                        // INVISIBLE instead of GONE keeps the WebView laid out at full size while
                        // the panel covers it.
                        webview.visibility = View.INVISIBLE
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            loadingRunnable?.let {
                loadingHandler.postDelayed(it, 2000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Builds a chooser whose main intent picks an image, with the camera offered as an extra
     * choice. The camera is told where to write only when the temp file could be created. The
     * FileProvider authority is the package name plus ".provider".
     */
    private fun openFileChooser() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (cameraIntent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
                cameraIntent.putExtra("PhotoPath", cameraPhotoPath)
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }
            photoFile?.also {
                // The "file:" prefix lets toUri in onActivityResult turn the path back into a file
                // URI.
                cameraPhotoPath = "file:${it.absolutePath}"
                val photoURI = FileProvider.getUriForFile(
                    applicationContext,
                    "${packageName}.provider",
                    it
                )
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            }
        }

        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
        }

        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Select Image Source")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))

        // Code 100 is the one onActivityResult matches to complete filePathCallback.
        startActivityForResult(chooserIntent, 100)
    }

    /**
     * The timestamped prefix plus createTempFile's random part gives each photo a new name. If
     * external storage is unavailable, storageDir is null and createTempFile falls back to the
     * system temp directory.
     */
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        )
    }

    /**
     * Replaces whatever is in the error container with the single error fragment and shows the
     * container.
     */
    fun showFrgError() {
        val transactionError = supportFragmentManager.beginTransaction()
        transactionError.replace(R.id.frmContainerError, fragmentError).commit()

        findViewById<FrameLayout>(R.id.frmContainerError).visibility = View.VISIBLE
    }

    /**
     * Stops the current load and hides the WebView and loading panel before showing the
     * no-internet fragment, so only that panel is visible.
     */
    fun showFrgNoNet() {
        findViewById<FrameLayout>(R.id.frmContainerLoading).visibility = View.GONE
        if (::webview.isInitialized) {
            webview.stopLoading()
            webview.visibility = View.GONE
        }
        stopRefreshingIndicator()

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frmContainerNoNet, fragmentNoNet).commit()

        findViewById<FrameLayout>(R.id.frmContainerNoNet).visibility = View.VISIBLE
    }

    /**
     * The WebView becomes visible again only when the loading panel isn't covering it.
     */
    private fun hideFrgNoNet() {
        findViewById<FrameLayout>(R.id.frmContainerNoNet).visibility = View.GONE
        val loadingVisible = findViewById<FrameLayout>(R.id.frmContainerLoading).visibility == View.VISIBLE
        if (::webview.isInitialized && !loadingVisible) {
            webview.visibility = View.VISIBLE
        }
    }

    /**
     * Goes back through history unless the activity is on the main address or has nowhere to go
     * back to. In that case the first press shows an exit Snackbar and a second press within
     * App.EXIT_INTERVAL finishes.
     */
    override fun onBackPressed() {
        if (webview.canGoBack() && currentURL != App.MAIN_ADDRESS) {
            showFrgLoading()
            webview.goBack()
        } else {
            if (doubleBackToExitPressedOnce) {
                finish()
                return
            }

            doubleBackToExitPressedOnce = true

            val exitHtml = getString(R.string.exit_title)
            showSnack(exitHtml)

            // Re-arms the exit sequence once the interval has passed, so a later single press only
            // shows the Snackbar again.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, App.EXIT_INTERVAL)
        }
    }

    /**
     * The message is wrapped in a white font tag and rendered as HTML. The action button also
     * finishes the activity.
     */
    private fun showSnack(str: String) {
        snack = Snackbar.make(
            findViewById<RelativeLayout>(R.id.mainLayout),
            HtmlCompat.fromHtml(
                "<font color=\"#ffffff\">$str</font>",
                HtmlCompat.FROM_HTML_MODE_LEGACY
            ),
            Snackbar.LENGTH_SHORT
        )
            .setAction(
                getString(R.string.backExit)
            ) {
                snack.dismiss()
                finish()
            }
            .setActionTextColor(Color.parseColor("#ff0036"))
        snack.show()
    }

    /**
     * Reports whether the active network is connected. A connected network without working
     * internet still counts as online. Also updates isOnline.
     */
    fun checkInternet(): Boolean {
        val cm = applicationContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = cm.activeNetworkInfo
        isOnline = networkInfo != null && networkInfo.isConnected
        return isOnline
    }

    /**
     * The request runs on the IO dispatcher. The callback runs back on the main thread through
     * lifecycleScope and is dropped if the activity is destroyed first.
     */
    private fun probeMainAddress(onResult: (Boolean) -> Unit) {
        lifecycleScope.launch {
            val reachable = withContext(Dispatchers.IO) { isMainAddressReachable() }
            onResult(reachable)
        }
    }

    /**
     * Sends a HEAD request to App.MAIN_ADDRESS. 2xx, any 3xx, and 405 (the server is up but
     * refuses HEAD) count as reachable. Example: 404 or 503 gives false. An I/O failure or no
     * connection also gives false.
     */
    suspend fun isMainAddressReachable(): Boolean {
        if (!checkInternet()) {
            return false
        }

        return try {
            val request = Request.Builder()
                .url(App.MAIN_ADDRESS)
                .head()
                .build()
            // Reuse shared OkHttpClient instance
            okHttpClient.newCall(request).execute().use { response ->
                val code = response.code
                response.isSuccessful || code in 300..399 || code == 405
            }
        } catch (_: IOException) {
            false
        }
    }

    private fun clearPendingOfflineValidation() {
        pendingOfflineValidation?.let { contentValidationHandler.removeCallbacks(it) }
        pendingOfflineValidation = null
    }

    /**
     * Replaces any earlier recheck with one 800 ms out. The task clears its own handle first, so a
     * new recheck can be scheduled from inside it.
     */
    private fun scheduleOfflineContentRevalidation() {
        clearPendingOfflineValidation()
        val task = Runnable {
            pendingOfflineValidation = null
            validatePageContent()
        }
        pendingOfflineValidation = task
        contentValidationHandler.postDelayed(task, 800)
    }

    /**
     * Reports offline when the body text contains the placeholder phrase in any case. It reports
     * blank when there is no visible non-space text and no child elements, or no body at all. A
     * null, "null" or unparsable result counts as ready, so the loading panel is never left up.
     */
    private fun validatePageContent() {
        val script = """
            (function() {
                var body = document.body;
                if (!body) {
                    return JSON.stringify({ offline: false, blank: true });
                }
                var text = body.innerText || '';
                var offline = text.toLowerCase().indexOf('offline content not available') !== -1;
                var normalizedText = text.replace(/\s+/g, '').trim();
                var hasChildren = body.children && body.children.length > 0;
                var blank = normalizedText.length === 0 && !hasChildren;
                return JSON.stringify({ offline: offline, blank: blank });
            })();
        """.trimIndent()

        webview.evaluateJavascript(script) { result ->
            if (result == null || result.isBlank() || result == "null") {
                onPageContentReady()
                return@evaluateJavascript
            }
            try {
                // The JSON-encoded string result is unwrapped. Example:
                // "{\"offline\":false,\"blank\":true}" in quotes becomes
                // {"offline":false,"blank":true} and leads to handleBlankPageDetected.
                val cleaned = if (result.startsWith("\"") && result.endsWith("\"")) {
                    result.removeSurrounding("\"").replace("\\\"", "\"")
                } else {
                    result
                }
                val payload = JSONObject(cleaned)
                val isOffline = payload.optBoolean("offline", false)
                if (isOffline) {
                    handleOfflinePlaceholderDetected()
                } else if (payload.optBoolean("blank", false)) {
                    handleBlankPageDetected()
                } else {
                    onPageContentReady()
                }
            } catch (e: Exception) {
                onPageContentReady()
            }
        }
    }

    /**
     * Ends the load cycle. It resets the retries, clears the spinner, loading panel and pending
     * recheck, and marks content as loaded.
     */
    private fun onPageContentReady() {
        pageLoadRetryCount = 0
        stopRefreshingIndicator()
        hideFrgLoading()
        hasPageContentLoaded = true
        deferredOfflineCheck = false
        clearPendingOfflineValidation()
        if (::webview.isInitialized) {
            webview.visibility = View.VISIBLE
        }
    }

    /**
     * Trace for one load: the first placeholder verdict only schedules a recheck after 800 ms. If
     * it is still a placeholder and there is no connection, the no-internet panel shows. If
     * online, it reloads after 600 ms while the count is below 2, and shows no-internet after
     * that. Each reload's onPageStarted re-arms the deferral, so every reload gets its own
     * recheck.
     */
    private fun handleOfflinePlaceholderDetected() {
        stopRefreshingIndicator()

        if (!hasPageContentLoaded && !deferredOfflineCheck) {
            deferredOfflineCheck = true
            scheduleOfflineContentRevalidation()
            return
        }

        if (!checkInternet()) {
            showFrgNoNet()
            return
        }

        if (pageLoadRetryCount < MAX_PAGE_LOAD_RETRIES) {
            pageLoadRetryCount++
            showFrgLoading()
            webview.postDelayed({ webview.reload() }, 600)
        } else {
            showFrgNoNet()
        }
    }

    /**
     * Same retry budget as the offline case, but blank pages get no deferred recheck and reload on
     * the next frame.
     */
    private fun handleBlankPageDetected() {
        stopRefreshingIndicator()
        if (!checkInternet()) {
            showFrgNoNet()
            return
        }

        if (pageLoadRetryCount < MAX_PAGE_LOAD_RETRIES) {
            pageLoadRetryCount++
            showFrgLoading()
            webview.post { webview.reload() }
        } else {
            showFrgNoNet()
        }
    }

    // --------------- Cleaning -------------------

    private fun clearCacheAndRestart() {
        clearCache(this, 0)
        startActivity(Intent(this, ActivityStartup::class.java))
        finishAffinity()
    }

    /**
     * Walks the tree depth first and counts the deleted entries. A subdirectory is emptied before
     * its own delete is tried, since a non-empty directory won't delete. The cutoff is now minus
     * numDays days. Example: numDays 2 removes entries older than 172,800,000 ms, and 0 removes
     * everything modified before now. An exception on one entry stops the rest of that directory,
     * and a null listing returns 0.
     */
    private fun clearCacheFolder(dir: File?, numDays: Int): Int {
        var deletedAll = 0
        if (dir != null && dir.isDirectory) {
            try {
                val files = dir.listFiles() ?: return deletedAll
                for (file in files) {
                    try {
                        if (file.isDirectory) {
                            deletedAll += clearCacheFolder(file, numDays)
                        }
                        if (file.lastModified() < Date().time - numDays * 86400000L) {
                            if (file.delete()) deletedAll++
                        }
                    } catch (e: Exception) {
                        break
                    }
                }
            } catch (e: Exception) {
            }
        }
        return deletedAll
    }

    /**
     * Only the app's internal cache directory is cleared, and the count of deleted entries is
     * discarded.
     */
    fun clearCache(context: Context, numDays: Int) {
        clearCacheFolder(context.cacheDir, numDays)
    }

    private fun showMsgLog(msg: String) {
    }

}
