/*
 * Shows a configured web page full screen in a locked-down WebView, and sends the user to
 * SetupActivity whenever ConfigRepository has no configuration. Start-up, resume, setup results
 * and remote pushes from the application all lead to startWebExperience. That method sets window
 * flags, builds the WebView once, loads the page and may enter lock task mode. Settings can be
 * reached only through hidden key sequences (repeated OK, five quick back presses, or
 * menu/settings keys), and each one opens a password dialog that is checked on a worker thread
 * before setup opens again. A main-looper handler reloads the page on a timer, and
 * configurationLaunchPending stops setup from being launched twice until its result arrives.
 */
package br.com.sytalor.contain

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import androidx.annotation.RequiresApi

/**
 * As a RuntimeListener the activity gets remote configuration saves and update requests, but only
 * while registered between onStart and onStop.
 */
class MainActivity : Activity(), ContaInApplication.RuntimeListener {

    companion object {
        /**
         * onActivityResult uses this code to tell the setup result apart from results that only
         * updateManager handles.
         */
        private const val REQUEST_SETUP = 1001
        const val EXTRA_STARTED_FROM_BOOT = "started_from_boot"
        /**
         * Five back presses (SETTINGS_SEQUENCE_COUNT) must all land within 4000 ms of the first
         * one; the window does not slide with each press.
         */
        private const val SETTINGS_SEQUENCE_WINDOW_MS = 4_000L
        private const val SETTINGS_SEQUENCE_COUNT = 5
    }

    private lateinit var repository: ConfigRepository
    private lateinit var progress: ProgressBar
    private lateinit var errorPanel: LinearLayout
    private lateinit var errorMessage: TextView
    private lateinit var updateManager: AppUpdateManager
    private var webView: WebView? = null
    /**
     * Set by openSetup and cleared only when the REQUEST_SETUP result arrives; while true it
     * blocks both new setup launches and the password dialog.
     */
    private var configurationLaunchPending = false
    private var firstBackPressAt = 0L
    private var backPressCount = 0
    /**
     * The config last loaded into the WebView; onResume compares it with == against the stored one
     * to notice changes made elsewhere.
     */
    private var lastAppliedConfig: AppConfig? = null
    /**
     * Its recordPress result decides when the OK-key sequence opens the password dialog.
     */
    private val okSequenceDetector = PressSequenceDetector(10, 30_000L)

    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Reloads only while the activity is alive and configured, but always re-arms itself, so the
     * cycle ends only when the interval drops to 0 or callbacks are removed.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            if (!isFinishing && repository.isConfigured()) {
                webView?.reload()
            }
            scheduleAutoRefresh()
        }
    }

    private val runtime: ContaInApplication
        get() = application as ContaInApplication

    /**
     * The repository must exist before anything else, because every later step reads configuration
     * through it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ConfigRepository(this)
        setContentView(R.layout.activity_main)
        progress = findViewById(R.id.progress)
        errorPanel = findViewById(R.id.errorPanel)
        errorMessage = findViewById(R.id.errorMessage)
        updateManager = AppUpdateManager(
            activity = this,
            listener = object : AppUpdateManager.Listener {
                override fun onUpdateStatus(message: String, busy: Boolean) {
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                }
            }
        )

        findViewById<Button>(R.id.retryButton).setOnClickListener { loadConfiguredPage() }
        findViewById<Button>(R.id.errorSettingsButton).setOnClickListener { requestConfigurationAccess() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerPredictiveBackHandler()
        }

        // With no configuration the page is not built; onActivityResult decides what happens after
        // setup returns.
        if (repository.isConfigured()) {
            startWebExperience()
        } else {
            openSetup()
        }
    }

    /**
     * A new intent builds the web view only if configuration now exists and no WebView has been
     * set up yet; otherwise the current page stays.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (repository.isConfigured() && webView == null) {
            startWebExperience()
        }
    }

    /**
     * The update manager and the runtime listener are active only while the activity is started;
     * onStop undoes both in reverse order.
     */
    override fun onStart() {
        super.onStart()
        updateManager.start()
        runtime.registerRuntimeListener(this)
    }

    override fun onStop() {
        runtime.unregisterRuntimeListener(this)
        updateManager.stop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
        webView?.resumeTimers()
        val currentConfig = repository.load()
        // The page is rebuilt only when a WebView already exists and the stored config differs
        // from the one last loaded; otherwise only the refresh timer cancelled in onPause is
        // re-armed, starting a full new interval.
        if (webView == null || currentConfig == null || currentConfig == lastAppliedConfig) {
            scheduleAutoRefresh()
        } else {
            startWebExperience()
        }
        applyImmersiveMode()
    }

    override fun onPause() {
        refreshHandler.removeCallbacks(refreshRunnable)
        webView?.onPause()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && repository.isConfigured()) {
            applyImmersiveMode()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        updateManager.onActivityResult(requestCode)
        // updateManager sees every result first. For setup, OK with a config starts the page, no
        // config at all closes the app, and a cancel with an existing config keeps the current
        // page.
        if (requestCode != REQUEST_SETUP) return
        configurationLaunchPending = false
        if (resultCode == Activity.RESULT_OK && repository.isConfigured()) {
            startWebExperience()
        } else if (!repository.isConfigured()) {
            finish()
        } else {
            applyImmersiveMode()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_UP) {
            // Keys count only on ACTION_UP, so each physical press is recorded once; any key other
            // than OK, menu or settings resets the OK sequence.
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // Every OK release is recorded; the result is true only when the press that
                    // completes the sequence arrives.
                    val openConfiguration = okSequenceDetector.recordPress(SystemClock.elapsedRealtime())
                    val config = repository.load()

                    // Painel/TV com botão OK. Display Only impede interação web
                    // propositalmente; a sequência OK x10 continua sendo a saída oculta.
                    if (config?.displayOnly == true && errorPanel.visibility != View.VISIBLE) {
                        if (openConfiguration) {
                            requestConfigurationAccess()
                        }
                        // Display-only mode consumes every OK key while the page shows, so the
                        // page never sees it; the error panel's buttons still take it.
                        return true
                    }

                    // In interactive mode the page still receives the OK key; the dialog is posted
                    // to the WebView queue so it opens after this dispatch finishes.
                    val handledByPage = super.dispatchKeyEvent(event)
                    if (openConfiguration) {
                        webView?.post { requestConfigurationAccess() }
                    }
                    return handledByPage
                }

                KeyEvent.KEYCODE_MENU,
                KeyEvent.KEYCODE_SETTINGS -> {
                    // Menu and settings keys go straight to the password dialog and also clear any
                    // partial OK sequence.
                    okSequenceDetector.reset()
                    requestConfigurationAccess()
                    return true
                }

                else -> okSequenceDetector.reset()
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * The application may call this from another thread, so the work moves to the UI thread and is
     * skipped if the activity is going away.
     */
    override fun onRemoteConfigurationSaved(config: AppConfig) {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                startWebExperience()
            }
        }
    }

    override fun onRemoteUpdateRequested() {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                updateManager.requestUpdate()
            }
        }
    }

    @Deprecated("Used only below API 33; API 33+ uses OnBackInvokedDispatcher")
    override fun onBackPressed() {
        handleBackAttempt()
    }

    /**
     * Back never calls super, so it never closes the activity. Example: presses at 0, 1000, 2000,
     * 3000 and 3900 ms reach 5 and open the dialog; a press at 4100 ms starts a new count at 1.
     */
    private fun handleBackAttempt() {
        val now = SystemClock.elapsedRealtime()
        if (firstBackPressAt == 0L || now - firstBackPressAt > SETTINGS_SEQUENCE_WINDOW_MS) {
            firstBackPressAt = now
            backPressCount = 1
        } else {
            backPressCount += 1
        }
        if (backPressCount >= SETTINGS_SEQUENCE_COUNT) {
            backPressCount = 0
            firstBackPressAt = 0L
            requestConfigurationAccess()
        }
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun registerPredictiveBackHandler() {
        // On API 33 and later this callback replaces the default back behaviour, so the back
        // gesture feeds the same counter.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) {
            handleBackAttempt()
        }
    }

    override fun onDestroy() {
        refreshHandler.removeCallbacksAndMessages(null)
        // The view is detached before it is destroyed, and loading about:blank and clearing
        // history stop the page's running work first.
        webView?.let { oldView ->
            (oldView.parent as? ViewGroup)?.removeView(oldView)
            oldView.stopLoading()
            oldView.loadUrl("about:blank")
            oldView.clearHistory()
            oldView.removeAllViews()
            oldView.destroy()
        }
        webView = null
        super.onDestroy()
    }

    /**
     * Window flags come first, then the one-time WebView setup, then the load; lock task is
     * attempted last, after the page has started loading.
     */
    private fun startWebExperience() {
        configureWindow()
        configureWebViewIfNeeded()
        loadConfiguredPage()
        tryEnableManagedLockTask()
    }

    private fun configureWindow() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val config = repository.load()
        // In kiosk mode FLAG_SECURE blocks screenshots and screen recording; it is cleared
        // otherwise because an earlier config may have set it.
        if (config?.kioskMode == true) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        applyImmersiveMode()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebViewIfNeeded() {
        // Runs only once per activity; later config changes reach the view through
        // loadConfiguredPage and applyDisplayMode.
        if (webView != null) return
        val view = findViewById<WebView>(R.id.webView)
        webView = view

        // Remote debugging of page content is possible only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)

        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            builtInZoomControls = false
            displayZoomControls = false
            // Appends an app marker and version to the default user agent so the server can
            // recognise this client.
            userAgentString = "$userAgentString Conta-In/${BuildConfig.VERSION_NAME}"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
        }

        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(view, true)
        }

        view.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation, so only http and https links load inside the
            // view.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean = shouldBlockNavigation(request.url)

            @Deprecated("Compatibility with API 23")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return shouldBlockNavigation(Uri.parse(url))
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                showLoading()
            }

            // Focus moves to the page only when it is interactive and no error panel replaced it.
            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
                if (errorPanel.visibility != View.VISIBLE) {
                    val displayOnly = repository.load()?.displayOnly == true
                    if (!displayOnly) {
                        view.requestFocus()
                    }
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Errors in subresources are ignored; only a failure of the main document swaps
                // the page for the error panel.
                if (request.isForMainFrame) {
                    showError(getString(R.string.load_error_message))
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                    showError("HTTP ${errorResponse.statusCode}: ${getString(R.string.load_error_message)}")
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // The certificate error is always rejected, with no way to proceed.
                handler.cancel()
                showError(getString(R.string.ssl_error))
            }
        }

        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Page content never receives device permissions such as camera or microphone.
                request.deny()
            }
        }

        // Downloads never start; the user only sees a toast.
        view.setDownloadListener { _, _, _, _, _ ->
            Toast.makeText(this, R.string.download_blocked, Toast.LENGTH_SHORT).show()
        }

        applyDisplayMode()
    }

    private fun shouldBlockNavigation(target: Uri): Boolean {
        // A URI with a null scheme fails both comparisons and is blocked as well.
        val allowed = target.scheme.equals("http", ignoreCase = true) ||
            target.scheme.equals("https", ignoreCase = true)
        if (!allowed) {
            Toast.makeText(this, R.string.blocked_navigation, Toast.LENGTH_SHORT).show()
        }
        return !allowed
    }

    private fun loadConfiguredPage() {
        // With no stored config this sends the user to setup instead of loading anything.
        val config = repository.load() ?: run {
            openSetup()
            return
        }
        configureWebViewIfNeeded()
        applyDisplayMode()
        // setInitialScale takes a percentage, so a zoomPercent of 150 draws the page at 1.5 times
        // its size.
        webView?.setInitialScale(config.zoomPercent)
        showLoading()
        webView?.loadUrl(config.url)
        // Recorded only after the load is issued, so onResume compares against what is actually
        // showing; the refresh timer then uses the new interval.
        lastAppliedConfig = config
        scheduleAutoRefresh()
    }

    private fun applyDisplayMode() {
        // A missing configuration defaults to display-only, so the page stays locked.
        val displayOnly = repository.load()?.displayOnly ?: true
        webView?.apply {
            isFocusable = !displayOnly
            isFocusableInTouchMode = !displayOnly
            isClickable = !displayOnly
            // The listener returns true, which consumes every touch before the page sees it.
            setOnTouchListener(if (displayOnly) View.OnTouchListener { _, _ -> true } else null)
            if (!displayOnly) requestFocus()
        }
    }

    private fun scheduleAutoRefresh() {
        // Removing first ensures only one refresh is ever pending. Example: an interval of 15
        // minutes posts a delay of 900,000 ms; 0 or no config schedules nothing.
        refreshHandler.removeCallbacks(refreshRunnable)
        val minutes = repository.load()?.refreshIntervalMinutes ?: 0
        if (minutes > 0 && !isFinishing) {
            refreshHandler.postDelayed(refreshRunnable, minutes * 60_000L)
        }
    }

    private fun showLoading() {
        errorPanel.visibility = View.GONE
        progress.visibility = View.VISIBLE
        webView?.visibility = View.VISIBLE
    }

    private fun showError(message: String) {
        progress.visibility = View.GONE
        webView?.visibility = View.GONE
        errorMessage.text = message
        errorPanel.visibility = View.VISIBLE
        // The retry button takes focus so a D-pad OK reaches it; display-only mode lets OK through
        // while this panel shows.
        findViewById<Button>(R.id.retryButton).requestFocus()
    }

    private fun requestConfigurationAccess() {
        // With no configuration there is nothing to protect, and with setup already pending a
        // second dialog would only stack up.
        if (!repository.isConfigured() || configurationLaunchPending) return
        val passwordInput = EditText(this).apply {
            setSingleLine(true)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setPadding(32, 16, 32, 16)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.config_password_title)
            .setMessage(R.string.config_password_message)
            .setView(passwordInput)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.open_settings, null)
            .create()
        // Click listeners are attached after show instead of through the builder, so a wrong
        // password does not dismiss the dialog.
        dialog.setOnShowListener {
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            positive.setOnClickListener {
                val enteredPassword = passwordInput.text.toString().toCharArray()
                // All controls are disabled while the check runs, which prevents a second
                // submission during verification.
                passwordInput.isEnabled = false
                positive.isEnabled = false
                negative.isEnabled = false

                // A validação da senha roda fora da thread principal. Os caracteres
                // ficam num array local e são sobrescritos após a validação.
                Thread(
                    {
                        val ok = try {
                            repository.verifyPassword(enteredPassword)
                        } finally {
                            // The finally block wipes the characters even if verifyPassword
                            // throws.
                            enteredPassword.fill('\u0000')
                        }

                        runOnUiThread {
                            // The activity or the dialog may already be gone when verification
                            // finishes, so nothing is touched in that case.
                            if (!isFinishing && !isDestroyed && dialog.isShowing) {
                                if (ok) {
                                    dialog.dismiss()
                                    openSetup()
                                } else {
                                    passwordInput.isEnabled = true
                                    positive.isEnabled = true
                                    negative.isEnabled = true
                                    passwordInput.text.clear()
                                    passwordInput.error = getString(R.string.wrong_password)
                                    passwordInput.requestFocus()
                                }
                            }
                        }
                    },
                    "ContaIn-PasswordVerify"
                ).start()
            }
            passwordInput.requestFocus()
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
        // Showing a dialog can bring back the system bars, so immersive mode is applied again on
        // dismiss.
        dialog.setOnDismissListener { applyImmersiveMode() }
        dialog.show()
    }

    private fun openSetup() {
        // Ignores repeat calls until onActivityResult clears the flag, so setup opens at most once
        // at a time.
        if (configurationLaunchPending) return
        configurationLaunchPending = true
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(this, SetupActivity::class.java), REQUEST_SETUP)
    }

    private fun tryEnableManagedLockTask() {
        val config = repository.load()
        // Lock task is tried only in kiosk mode and only when the task is not already locked or
        // pinned.
        if (config?.kioskMode != true || isInLockTaskMode()) return
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // startLockTask runs only if device policy permits this package; any failure it throws is
        // swallowed.
        if (dpm.isLockTaskPermitted(packageName)) {
            runCatching { startLockTask() }
        }
    }

    private fun isInLockTaskMode(): Boolean {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // Both pinned and fully locked states count, since either one differs from
        // LOCK_TASK_MODE_NONE.
        return activityManager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    private fun applyImmersiveMode() {
        // The setup screen keeps the normal system bars; only a configured app hides them with
        // sticky immersive flags.
        if (!repository.isConfigured()) return
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
