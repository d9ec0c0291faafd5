/*
 * Wires the process-wide pieces at startup: it builds the config repository, seeds the setup HTTP
 * server with the saved settings or with defaults, and starts the server. Afterwards it relays
 * server callbacks to the registered runtime listeners. When no listener is registered, it keeps
 * one update request aside so that the next listener to register receives it.
 */
package br.com.sytalor.contain

import android.app.Application
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

internal class ContaInApplication : Application(), SetupHttpServer.Listener {
    private lateinit var repository: ConfigRepository
    private lateinit var setupHttpServer: SetupHttpServer
    private val runtimeListeners = CopyOnWriteArraySet<RuntimeListener>()
    private val pendingUpdateRequest = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()

        repository = ConfigRepository(this)
        // Without a saved URL, the form starts from the template string and from defaults that
        // turn on auto start, kiosk mode and display-only mode.
        val initialForm = repository.load()?.toSetupFormData()
            ?: SetupFormData(
                url = getString(R.string.default_url_template),
                autoStart = true,
                kioskMode = true,
                displayOnly = true,
                refreshIntervalMinutes = ConfigValidator.DEFAULT_REFRESH_MINUTES,
                zoomPercent = ConfigValidator.DEFAULT_ZOOM_PERCENT
            )

        setupHttpServer = SetupHttpServer(
            repository = repository,
            initialForm = initialForm,
            localAddresses = NetworkAddressResolver.localIpv4Addresses().toSet(),
            listener = this
        )

        ensureSetupServerRunning()
    }

    /**
     * Calling this while the server runs is a no-op success; otherwise the result of start is
     * passed back to the caller.
     */
    fun ensureSetupServerRunning(): Result<Unit> {
        return if (setupHttpServer.isRunning) {
            Result.success(Unit)
        } else {
            setupHttpServer.start()
        }
    }

    fun isSetupServerRunning(): Boolean {
        return setupHttpServer.isRunning
    }

    fun updateSetupForm(form: SetupFormData) {
        setupHttpServer.updateForm(form)
    }

    // Synchronized with onUpdateRequested, so a request is never parked after a listener checked.
    @Synchronized
    fun registerRuntimeListener(listener: RuntimeListener) {
        runtimeListeners += listener
        // Several requests that arrive with no listener collapse into one, and only the first
        // listener to register receives it.
        if (pendingUpdateRequest.compareAndSet(true, false)) {
            listener.onRemoteUpdateRequested()
        }
    }

    fun unregisterRuntimeListener(listener: RuntimeListener) {
        runtimeListeners -= listener
    }

    /**
     * Saved configurations are not kept for later listeners, so the event is dropped when none is
     * registered.
     */
    override fun onConfigurationSaved(config: AppConfig) {
        runtimeListeners.forEach { listener ->
            listener.onRemoteConfigurationSaved(config)
        }
    }

    @Synchronized
    override fun onUpdateRequested() {
        // With no listener yet, the request is kept until one registers.
        if (runtimeListeners.isEmpty()) {
            pendingUpdateRequest.set(true)
        } else {
            runtimeListeners.forEach { listener ->
                listener.onRemoteUpdateRequested()
            }
        }
    }

    override fun onTerminate() {
        setupHttpServer.stop()
        super.onTerminate()
    }

    internal interface RuntimeListener {
        fun onRemoteConfigurationSaved(config: AppConfig)

        fun onRemoteUpdateRequested()
    }
}

/**
 * Copies each AppConfig field one to one into the setup form.
 */
internal fun AppConfig.toSetupFormData(): SetupFormData {
    return SetupFormData(
        url = url,
        autoStart = autoStart,
        kioskMode = kioskMode,
        displayOnly = displayOnly,
        refreshIntervalMinutes = refreshIntervalMinutes,
        zoomPercent = zoomPercent
    )
}
