/*
 * Runs the setup form, used both for first configuration and for editing a stored one. In onCreate
 * it fills the fields from the repository or from defaults. It lets the user preview the typed URL
 * in a restricted WebView, and validates and saves the form on a worker thread. Every form change
 * is mirrored into the application runtime, which backs a remote setup page reached through the
 * shown address and QR code. editingExistingConfig decides the password, cancel and back
 * behaviour. previewLoadFailed is shared by the WebView callbacks so that an error message stays
 * up. onStart registers with the runtime and starts the update manager, and onStop undoes both in
 * reverse order.
 */
package br.com.sytalor.contain

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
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
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher

/**
 * Implements the runtime listener so the application can tell this screen about a remote save or a
 * remote update request while the screen is registered, which is between onStart and onStop.
 */
class SetupActivity : Activity(), ContaInApplication.RuntimeListener {
    /**
     * The application object is cast on every access, so the app must run with ContaInApplication
     * as its application class or this throws ClassCastException.
     */
    private val runtime: ContaInApplication
        get() = application as ContaInApplication

    private lateinit var repository: ConfigRepository
    private lateinit var updateManager: AppUpdateManager
    private lateinit var urlInput: EditText
    private lateinit var refreshIntervalInput: EditText
    private lateinit var zoomInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var passwordConfirmInput: EditText
    private lateinit var autoStartCheck: CheckBox
    private lateinit var kioskCheck: CheckBox
    private lateinit var displayOnlyCheck: CheckBox
    private lateinit var previewWebView: WebView
    private lateinit var previewProgress: ProgressBar
    private lateinit var previewStatus: TextView
    private lateinit var previewPlaceholder: TextView
    private lateinit var updateButton: Button
    private lateinit var updateStatusText: TextView
    private lateinit var remoteUrlText: TextView
    private lateinit var remoteHelpText: TextView
    private lateinit var remoteQrImage: ImageView
    /**
     * Set once in onCreate. When true, blank password fields keep the stored password, Cancel is
     * shown, and back ends with RESULT_CANCELED.
     */
    private var editingExistingConfig: Boolean = false
    /**
     * Reset when each page starts and set by showPreviewError. It stops onPageFinished and the
     * progress callback from hiding an error that was already reported.
     */
    private var previewLoadFailed: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The form is shown with the system bars visible, clearing any fullscreen flag on this
        // window.
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        setContentView(R.layout.activity_setup)

        repository = ConfigRepository(this)
        // Read before any field is filled because it picks which branch below fills the form.
        editingExistingConfig = repository.isConfigured()
        urlInput = findViewById(R.id.urlInput)
        refreshIntervalInput = findViewById(R.id.refreshMinutesInput)
        zoomInput = findViewById(R.id.zoomPercentInput)
        passwordInput = findViewById(R.id.passwordInput)
        passwordConfirmInput = findViewById(R.id.passwordConfirmInput)
        autoStartCheck = findViewById(R.id.autoStartCheck)
        kioskCheck = findViewById(R.id.kioskCheck)
        displayOnlyCheck = findViewById(R.id.displayOnlyCheck)
        previewWebView = findViewById(R.id.previewWebView)
        previewProgress = findViewById(R.id.previewProgress)
        previewStatus = findViewById(R.id.previewStatus)
        previewPlaceholder = findViewById(R.id.previewPlaceholder)
        updateButton = findViewById(R.id.updateButton)
        updateStatusText = findViewById(R.id.updateStatus)
        remoteUrlText = findViewById(R.id.remoteSetupUrl)
        remoteHelpText = findViewById(R.id.remoteSetupStatus)
        remoteQrImage = findViewById(R.id.setupQrCode)
        val loadPreviewButton = findViewById<Button>(R.id.testUrlButton)
        val resetUrlButton = findViewById<Button>(R.id.restoreUrlTemplateButton)
        // Update status messages go to the status text, and a busy update disables the update
        // button. setSavingState also toggles this button while a save runs.
        updateManager = AppUpdateManager(
            activity = this,
            listener = object : AppUpdateManager.Listener {
                override fun onUpdateStatus(message: String, busy: Boolean) {
                    updateStatusText.text = message
                    updateButton.isEnabled = !busy
                }
            },
        )

        // Both password fields are masked the same way; the confirmation field copies the first
        // field's input type.
        passwordInput.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passwordConfirmInput.inputType = passwordInput.inputType
        // With a hardware keyboard present, keep the on-screen keyboard hidden.
        val hasPhysicalKeyboard =
            resources.configuration.keyboard !=
                android.content.res.Configuration.KEYBOARD_NOKEYS
        if (hasPhysicalKeyboard) {
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
            )
            urlInput.showSoftInputOnFocus = false
            passwordInput.showSoftInputOnFocus = false
            passwordConfirmInput.showSoftInputOnFocus = false
        }
        if (editingExistingConfig) {
            // If load() returns null even though a config exists, the fields keep their layout
            // defaults, but the keep-password hint and the Cancel button still apply.
            repository.load()?.let { config ->
                urlInput.setText(config.url)
                autoStartCheck.isChecked = config.autoStart
                kioskCheck.isChecked = config.kioskMode
                displayOnlyCheck.isChecked = config.displayOnly
                refreshIntervalInput.setText(config.refreshIntervalMinutes.toString())
                zoomInput.setText(config.zoomPercent.toString())
            }
            passwordInput.setHint(R.string.password_keep_hint)
            findViewById<Button>(R.id.cancelButton).apply {
                visibility = View.VISIBLE
                setOnClickListener { finishWithoutSaving() }
            }
        } else {
            // A new setup starts from the URL template with all three checkboxes on and the
            // validator's default refresh and zoom values.
            resetUrlToDefaultPlaceholder()
            autoStartCheck.isChecked = true
            kioskCheck.isChecked = true
            displayOnlyCheck.isChecked = true
            refreshIntervalInput.setText(ConfigValidator.DEFAULT_REFRESH_MINUTES.toString())
            zoomInput.setText(ConfigValidator.DEFAULT_ZOOM_PERCENT.toString())
        }

        // The WebView is configured before any button can start a preview load.
        configurePreviewWebView()

        loadPreviewButton.setOnClickListener { loadPreview() }
        resetUrlButton.setOnClickListener { resetUrlToDefaultPlaceholder() }
        findViewById<Button>(R.id.saveButton).setOnClickListener { validateAndSave() }
        updateButton.setOnClickListener { updateManager.requestUpdate() }
        // Installed only after the fields are filled, so the setText calls above do not each push
        // a form update. showRemoteSetupAccess in onStart pushes the first snapshot instead.
        installRemoteSetupListeners()
        // From API 33 on, back goes through OnBackInvokedDispatcher; older versions reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerPredictiveBackHandler()
        }
        // Done on the confirmation field saves like the Save button does. validateAndSave ignores
        // the call while a save is already running.
        passwordConfirmInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateAndSave()
                true
            } else {
                false
            }
        }
        urlInput.requestFocus()
    }

    override fun onStart() {
        super.onStart()
        // The update manager is started and the listener registered on every start, matching the
        // stop calls in onStop.
        updateManager.start()
        runtime.registerRuntimeListener(this)
        // Re-run on each start, so the address and QR code reflect the network at the time the
        // screen returns to view.
        showRemoteSetupAccess()
    }

    override fun onStop() {
        runtime.unregisterRuntimeListener(this)
        updateManager.stop()
        super.onStop()
    }

    override fun onRemoteConfigurationSaved(config: AppConfig) {
        // The runtime may call this from a non-UI thread, so the work is posted to the UI thread
        // and dropped if the activity is already finishing. The result is RESULT_OK, the same as a
        // local save.
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onRemoteUpdateRequested() {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                updateManager.requestUpdate()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is forwarded; the update manager receives neither the result code
        // nor the data.
        updateManager.onActivityResult(requestCode)
    }

    // D-pad focus navigation between the form controls.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Explicit D-pad moves exist only for the focused views listed here; any other view or key
        // gets a null destination and default focus search. Example: with zoomPercentInput
        // focused, DPAD_LEFT gives refreshMinutesInput.
        val destinationId: Int? = when (currentFocus?.id) {
            R.id.testUrlButton -> when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> R.id.passwordInput
                KeyEvent.KEYCODE_DPAD_LEFT -> R.id.urlInput
                KeyEvent.KEYCODE_DPAD_RIGHT -> R.id.restoreUrlTemplateButton
                else -> null
            }
            R.id.restoreUrlTemplateButton -> when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_DOWN -> R.id.passwordInput
                KeyEvent.KEYCODE_DPAD_LEFT -> R.id.testUrlButton
                else -> null
            }
            R.id.autoStartCheck -> when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> R.id.zoomPercentInput
                KeyEvent.KEYCODE_DPAD_DOWN -> R.id.kioskCheck
                else -> null
            }
            R.id.displayOnlyCheck -> when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> R.id.passwordConfirmInput
                KeyEvent.KEYCODE_DPAD_DOWN -> R.id.refreshMinutesInput
                else -> null
            }
            R.id.refreshMinutesInput -> when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> R.id.displayOnlyCheck
                KeyEvent.KEYCODE_DPAD_DOWN -> R.id.autoStartCheck
                KeyEvent.KEYCODE_DPAD_RIGHT -> R.id.zoomPercentInput
                else -> null
            }
            R.id.zoomPercentInput -> when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> R.id.displayOnlyCheck
                KeyEvent.KEYCODE_DPAD_DOWN -> R.id.autoStartCheck
                KeyEvent.KEYCODE_DPAD_LEFT -> R.id.refreshMinutesInput
                else -> null
            }
            R.id.kioskCheck -> when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> R.id.autoStartCheck
                KeyEvent.KEYCODE_DPAD_DOWN -> R.id.updateButton
                else -> null
            }
            R.id.updateButton -> when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> R.id.kioskCheck
                KeyEvent.KEYCODE_DPAD_RIGHT -> R.id.saveButton
                else -> null
            }
            R.id.saveButton -> when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> R.id.kioskCheck
                KeyEvent.KEYCODE_DPAD_LEFT -> R.id.updateButton
                else -> null
            }
            else -> null
        }
        // A mapped key is consumed on both press and release, but focus moves only on ACTION_DOWN,
        // so one press moves one step and the release is not also handled by default navigation.
        if (destinationId != null) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                findViewById<View>(destinationId).requestFocus()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // The check covers an onCreate that failed before the WebView was assigned. The view is
        // detached and blanked before destroy() is called.
        if (::previewWebView.isInitialized) {
            (previewWebView.parent as? ViewGroup)?.removeView(previewWebView)
            previewWebView.stopLoading()
            previewWebView.loadUrl("about:blank")
            previewWebView.clearHistory()
            previewWebView.removeAllViews()
            previewWebView.destroy()
        }
        super.onDestroy()
    }

    @Deprecated("Used only below API 33; API 33+ uses OnBackInvokedDispatcher")
    override fun onBackPressed() {
        handleBack()
    }

    /**
     * When editing, back cancels explicitly; on a new setup it finishes without setting any result
     * here.
     */
    private fun handleBack() {
        if (editingExistingConfig) {
            finishWithoutSaving()
        } else {
            finish()
        }
    }

    // Fills in the URL template and selects the first "XXX" placeholder.
    private fun resetUrlToDefaultPlaceholder() {
        // If the template has "XXX" starting at index 8, characters 8 to 11 are selected so typing
        // replaces the placeholder. With no placeholder, the cursor goes to the end.
        val template = getString(R.string.default_url_template)
        urlInput.setText(template)
        val firstPlaceholder = template.indexOf("XXX")
        if (firstPlaceholder >= 0) {
            urlInput.setSelection(firstPlaceholder, firstPlaceholder + 3)
        } else {
            urlInput.setSelection(template.length)
        }
        urlInput.requestFocus()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configurePreviewWebView() {
        // Only JavaScript and DOM storage are enabled. File and content access, automatic pop-ups,
        // multiple windows, mixed content and zoom controls are off, and media needs a user
        // gesture.
        previewWebView.settings.apply {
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
            // The user agent is the WebView default plus a suffix carrying the app version name.
            userAgentString = "$userAgentString Conta-In-Preview/${BuildConfig.VERSION_NAME}"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
        }
        // CookieManager is a process-wide singleton, so accepting cookies here also affects any
        // other WebView in the process. Third-party cookies are set only for the preview.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(previewWebView, true)
        }
        // Both overloads defer to blockPreviewNavigation; returning true cancels the navigation.
        previewWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = blockPreviewNavigation(request.url)

            @Deprecated("Compatibility with API 23")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                blockPreviewNavigation(Uri.parse(url))

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                previewLoadFailed = false
                showPreviewLoading()
            }

            override fun onPageFinished(view: WebView, url: String?) {
                previewProgress.visibility = View.GONE
                if (!previewLoadFailed) {
                    previewStatus.setText(R.string.preview_loaded)
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Only a main-frame failure marks the preview as failed; failing images or scripts
                // are ignored.
                if (request.isForMainFrame) {
                    showPreviewError(getString(R.string.preview_error))
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                // Statuses of 400 and above on the main frame show the code, for example "HTTP
                // 404: " followed by the error text.
                if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                    showPreviewError(
                        "HTTP ${errorResponse.statusCode}: ${getString(R.string.preview_error)}",
                    )
                }
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError,
            ) {
                // Every certificate error cancels the load; there is no path that proceeds.
                handler.cancel()
                showPreviewError(getString(R.string.ssl_error))
            }
        }
        previewWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Once an error is shown, or progress reaches 100, the bar stays hidden.
                previewProgress.visibility =
                    if (!previewLoadFailed && newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Every permission request from a previewed page, such as camera or microphone, is
                // denied.
                request.deny()
            }
        }
        // Downloads are never started; the user only sees a toast.
        previewWebView.setDownloadListener { _, _, _, _, _ ->
            Toast.makeText(this, R.string.download_blocked, Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadPreview() {
        urlInput.error = null
        // A null result from normalizeUrl counts as invalid. The URL field is marked and nothing
        // loads.
        val normalizedUrl = ConfigValidator.normalizeUrl(urlInput.text.toString())
        if (normalizedUrl == null) {
            urlInput.error = getString(R.string.invalid_url)
            urlInput.requestFocus()
            return
        }
        getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(urlInput.windowToken, 0)
        // The field is rewritten with the normalized URL, which also triggers the text watcher and
        // so updates the runtime form.
        urlInput.setText(normalizedUrl)
        urlInput.setSelection(normalizedUrl.length)
        previewPlaceholder.visibility = View.GONE
        previewWebView.visibility = View.VISIBLE
        showPreviewLoading()
        // An invalid zoom does not block the preview; it falls back to the default percentage.
        // Only saving rejects it.
        val zoomPercent = ConfigValidator.parseZoomPercent(zoomInput.text.toString())
        previewWebView.setInitialScale(zoomPercent ?: ConfigValidator.DEFAULT_ZOOM_PERCENT)
        previewWebView.loadUrl(normalizedUrl)
    }

    // Only http(s) navigation is allowed inside the preview.
    private fun blockPreviewNavigation(uri: Uri): Boolean {
        val allowed = uri.scheme.equals("http", ignoreCase = true) ||
            uri.scheme.equals("https", ignoreCase = true)
        if (!allowed) {
            showPreviewError(getString(R.string.blocked_navigation))
        }
        return !allowed
    }

    /**
     * Switches from the placeholder to the WebView and shows the progress bar with the loading
     * text.
     */
    private fun showPreviewLoading() {
        previewPlaceholder.visibility = View.GONE
        previewWebView.visibility = View.VISIBLE
        previewProgress.visibility = View.VISIBLE
        previewStatus.setText(R.string.preview_loading)
    }

    private fun showPreviewError(message: String) {
        // Sets the failure flag first, so later finish and progress callbacks for the same page
        // keep this message.
        previewLoadFailed = true
        previewProgress.visibility = View.GONE
        previewStatus.text = message
    }

    private fun validateAndSave() {
        // A save is already running while Save is disabled; Done on the confirmation field comes
        // here too.
        if (!findViewById<Button>(R.id.saveButton).isEnabled) return
        // Fields are checked in order: URL, refresh, zoom, then password. The first failure marks
        // that field, focuses it and stops, so at most one error shows at a time.
        clearErrors()

        val normalizedUrl = ConfigValidator.normalizeUrl(urlInput.text.toString())
        if (normalizedUrl == null) {
            urlInput.error = getString(R.string.invalid_url)
            urlInput.requestFocus()
            return
        }

        val pageRefreshMinutes =
            ConfigValidator.parseRefreshMinutes(refreshIntervalInput.text.toString())
        if (pageRefreshMinutes == null) {
            refreshIntervalInput.error = getString(R.string.invalid_refresh)
            refreshIntervalInput.requestFocus()
            return
        }

        val pageZoomPercent = ConfigValidator.parseZoomPercent(zoomInput.text.toString())
        if (pageZoomPercent == null) {
            zoomInput.error = getString(R.string.invalid_zoom)
            zoomInput.requestFocus()
            return
        }

        // Both arrays are wiped in the outer finally, which also runs on every early return below.
        val passwordChars = passwordInput.text.toString().toCharArray()
        val passwordConfirmChars = passwordConfirmInput.text.toString().toCharArray()
        try {
            // Typing in either password field counts as input, so one filled field and one blank
            // field fails the match check.
            val hasPasswordInput = !(passwordChars.isEmpty() && passwordConfirmChars.isEmpty())
            // A new setup always needs a valid password. When editing, two blank fields skip the
            // checks and pass a null password to save.
            val shouldReplacePassword = !editingExistingConfig || hasPasswordInput
            if (shouldReplacePassword) {
                if (!ConfigValidator.isPasswordValid(passwordChars.concatToString())) {
                    passwordInput.error = getString(R.string.invalid_password)
                    passwordInput.requestFocus()
                    return
                }
                // Compares the arrays character by character without building a second String from
                // the confirmation.
                if (!passwordChars.contentEquals(passwordConfirmChars)) {
                    passwordConfirmInput.error = getString(R.string.password_mismatch)
                    passwordConfirmInput.requestFocus()
                    return
                }
            }

            val config = AppConfig(
                url = normalizedUrl,
                autoStart = autoStartCheck.isChecked,
                kioskMode = kioskCheck.isChecked,
                displayOnly = displayOnlyCheck.isChecked,
                refreshIntervalMinutes = pageRefreshMinutes,
                zoomPercent = pageZoomPercent,
            )
            // The save thread gets its own copy; it is wiped after saving.
            val password = if (shouldReplacePassword) passwordChars.copyOf() else null

            // Disabling Save here is what the guard at the top checks, so a second tap or Done is
            // ignored until the save finishes.
            setSavingState(true)
            Thread({
                val saved = try {
                    // The copy is wiped in finally, whether save returns or throws.
                    repository.save(config, password)
                } finally {
                    password?.fill('\u0000')
                }
                runOnUiThread {
                    // If the activity went away during the save, no UI is touched and no result is
                    // set.
                    if (isFinishing || isDestroyed) {
                        return@runOnUiThread
                    }
                    setSavingState(false)
                    // A false return re-enables the form and shows a toast, leaving the user on
                    // this screen to retry.
                    if (!saved) {
                        Toast.makeText(
                            this,
                            R.string.load_error_message,
                            Toast.LENGTH_LONG,
                        ).show()
                        return@runOnUiThread
                    }
                    // The saved config is pushed to the runtime form state before finishing with
                    // RESULT_OK.
                    runtime.updateSetupForm(config.toSetupFormData())
                    setResult(RESULT_OK)
                    finish()
                }
            }, "ContaIn-ConfigSave").start()
        } finally {
            passwordChars.fill('\u0000')
            passwordConfirmChars.fill('\u0000')
        }
    }

    private fun setSavingState(saving: Boolean) {
        // Only the saving case changes the status text; when saving ends, the text stays until
        // something else sets it.
        findViewById<Button>(R.id.saveButton).isEnabled = !saving
        updateButton.isEnabled = !saving
        if (saving) {
            updateStatusText.text = getString(R.string.saving_configuration)
        }
    }

    private fun clearErrors() {
        urlInput.error = null
        refreshIntervalInput.error = null
        zoomInput.error = null
        passwordInput.error = null
        passwordConfirmInput.error = null
    }

    private fun finishWithoutSaving() {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Builds the snapshot sent to the runtime. The URL is taken as typed, without normalizing, and
     * invalid refresh or zoom values become the validator defaults. No password is included.
     */
    private fun currentRemoteSetupForm(): SetupFormData =
        SetupFormData(
            urlInput.text.toString(),
            autoStartCheck.isChecked,
            kioskCheck.isChecked,
            displayOnlyCheck.isChecked,
            ConfigValidator.parseRefreshMinutes(refreshIntervalInput.text.toString())
                ?: ConfigValidator.DEFAULT_REFRESH_MINUTES,
            ConfigValidator.parseZoomPercent(zoomInput.text.toString())
                ?: ConfigValidator.DEFAULT_ZOOM_PERCENT,
        )

    private fun installRemoteSetupListeners() {
        // The same watcher serves the three plain text fields and sends a full snapshot on every
        // change; the password fields are not watched.
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int,
            ) {
                runtime.updateSetupForm(currentRemoteSetupForm())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
        urlInput.addTextChangedListener(textWatcher)
        refreshIntervalInput.addTextChangedListener(textWatcher)
        zoomInput.addTextChangedListener(textWatcher)

        // Any checkbox change also sends a full snapshot.
        val switchListener = CompoundButton.OnCheckedChangeListener { _, _ ->
            runtime.updateSetupForm(currentRemoteSetupForm())
        }
        autoStartCheck.setOnCheckedChangeListener(switchListener)
        kioskCheck.setOnCheckedChangeListener(switchListener)
        displayOnlyCheck.setOnCheckedChangeListener(switchListener)
    }

    private fun showRemoteSetupAccess() {
        // Only the first local IPv4 address is shown. With none, the QR code is cleared and an
        // unavailable message is shown without starting the server.
        val address = NetworkAddressResolver.localIpv4Addresses().firstOrNull()
        if (address == null) {
            remoteQrImage.setImageDrawable(null)
            remoteUrlText.text = getString(R.string.remote_setup_unavailable)
            remoteHelpText.text = getString(R.string.remote_setup_help)
            return
        }

        // The current form is published before the server is ensured, so the page it serves starts
        // from what is on screen.
        runtime.updateSetupForm(currentRemoteSetupForm())
        val serverResult = runtime.ensureSetupServerRunning()
        if (serverResult.isSuccess) {
            // The address is built from the resolved IPv4 address and the server's default port,
            // and the QR code encodes the same text.
            val url = "http://$address:${SetupHttpServer.DEFAULT_PORT}"
            remoteUrlText.text = url
            remoteHelpText.text = getString(R.string.remote_setup_help)
            remoteQrImage.setImageBitmap(
                QrCodeGenerator.create(url, 360),
            )
        }
        // A failed Result, for example when the port cannot be used, clears the QR code and shows
        // the port error. A Result is either success or failure, so only one of these branches
        // runs.
        if (serverResult.exceptionOrNull() != null) {
            remoteQrImage.setImageDrawable(null)
            remoteUrlText.text = getString(R.string.remote_setup_port_error)
            remoteHelpText.text = getString(R.string.remote_setup_help)
        }
    }

    private fun registerPredictiveBackHandler() {
        // Registered at default priority and sharing handleBack with onBackPressed, so both back
        // paths behave the same way.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT,
        ) {
            handleBack()
        }
    }
}
