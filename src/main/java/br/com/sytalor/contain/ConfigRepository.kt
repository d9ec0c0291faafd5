/*
 * Persists the app's settings and a salted password hash in private SharedPreferences and reads
 * them back. load rebuilds an AppConfig from the stored values and clamps the numeric fields into
 * ConfigValidator's ranges. save checks the incoming config, stages every field plus an optional
 * new hash in one editor, and commits them together with the configured flag. isConfigured and
 * verifyPassword both rely on passwordRecord, which yields a record only when salt, hash,
 * algorithm and a positive iteration count are all present, so a partly written password counts as
 * none.
 */
package br.com.sytalor.contain

import android.content.Context

internal class ConfigRepository(context: Context) {
    private val preferences = context.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * True only when save has committed the configured flag, a non-blank URL loads and a complete
     * password record exists; if any one of these is missing the result is false.
     */
    fun isConfigured(): Boolean {
        return preferences.getBoolean(KEY_CONFIGURED, false) &&
            load() != null &&
            passwordRecord() != null
    }

    /**
     * A missing or blank URL yields null, and the other keys fall back to defaults. Stored numbers
     * outside their range are clamped, so a zoom of 300 loads as 200 and a refresh of -5 loads as
     * 0.
     */
    fun load(): AppConfig? {
        val savedUrl = preferences
            .getString(KEY_URL, null)
            ?.takeIf { it.isNotBlank() }
            ?: return null

        return AppConfig(
            url = savedUrl,
            autoStart = preferences.getBoolean(KEY_AUTO_START, false),
            kioskMode = preferences.getBoolean(KEY_KIOSK_MODE, true),
            displayOnly = preferences.getBoolean(KEY_DISPLAY_ONLY, true),
            refreshIntervalMinutes = preferences
                .getInt(KEY_REFRESH_INTERVAL_MINUTES, ConfigValidator.DEFAULT_REFRESH_MINUTES)
                .coerceIn(
                    ConfigValidator.MIN_REFRESH_MINUTES,
                    ConfigValidator.MAX_REFRESH_MINUTES
                ),
            zoomPercent = preferences.getInt(KEY_ZOOM_PERCENT, ConfigValidator.DEFAULT_ZOOM_PERCENT)
                .coerceIn(ConfigValidator.MIN_ZOOM_PERCENT, ConfigValidator.MAX_ZOOM_PERCENT)
        )
    }

    fun save(config: AppConfig, newPassword: CharArray?): Boolean {
        // Only URLs that are already in normalized form are accepted.
        if (ConfigValidator.normalizeUrl(config.url) != config.url) {
            return false
        }
        if (config.refreshIntervalMinutes !in
            ConfigValidator.MIN_REFRESH_MINUTES..ConfigValidator.MAX_REFRESH_MINUTES
        ) {
            return false
        }
        if (config.zoomPercent !in
            ConfigValidator.MIN_ZOOM_PERCENT..ConfigValidator.MAX_ZOOM_PERCENT
        ) {
            return false
        }

        val editor = preferences.edit()
            .putString(KEY_URL, config.url)
            .putBoolean(KEY_AUTO_START, config.autoStart)
            .putBoolean(KEY_KIOSK_MODE, config.kioskMode)
            .putBoolean(KEY_DISPLAY_ONLY, config.displayOnly)
            .putInt(KEY_REFRESH_INTERVAL_MINUTES, config.refreshIntervalMinutes)
            .putInt(KEY_ZOOM_PERCENT, config.zoomPercent)

        if (newPassword != null) {
            val hashRecord = PasswordHasher.create(newPassword)
            editor
                .putString(KEY_PASSWORD_SALT, hashRecord.saltHex)
                .putString(KEY_PASSWORD_HASH, hashRecord.hashHex)
                .putInt(KEY_PASSWORD_ITERATIONS, hashRecord.iterations)
                .putString(KEY_PASSWORD_ALGORITHM, hashRecord.algorithm)
        }

        // A save without a new password is allowed only if a complete record is already stored;
        // otherwise the staged editor is dropped uncommitted and nothing changes.
        val hasPassword = newPassword != null || passwordRecord() != null
        if (!hasPassword) {
            return false
        }

        // commit writes every staged key in one step and returns whether the write succeeded.
        return editor
            .putBoolean(KEY_CONFIGURED, true)
            .commit()
    }

    fun verifyPassword(password: CharArray): Boolean {
        val record = passwordRecord() ?: return false
        return PasswordHasher.verify(password, record)
    }

    /**
     * Iterations default to 0 when the key is absent, so a missing count, like any missing string,
     * makes the record null.
     */
    private fun passwordRecord(): PasswordRecord? {
        val salt = preferences.getString(KEY_PASSWORD_SALT, null) ?: return null
        val hash = preferences.getString(KEY_PASSWORD_HASH, null) ?: return null
        val iterations = preferences.getInt(KEY_PASSWORD_ITERATIONS, 0)
        val algorithm = preferences.getString(KEY_PASSWORD_ALGORITHM, null) ?: return null
        if (iterations <= 0) {
            return null
        }

        return PasswordRecord(
            saltHex = salt,
            hashHex = hash,
            iterations = iterations,
            algorithm = algorithm
        )
    }

    private companion object {
        const val PREFERENCES_NAME = "conta_in_config"
        const val KEY_CONFIGURED = "configured"
        const val KEY_URL = "url"
        const val KEY_AUTO_START = "auto_start"
        const val KEY_KIOSK_MODE = "kiosk_mode"
        const val KEY_DISPLAY_ONLY = "display_only"
        const val KEY_REFRESH_INTERVAL_MINUTES = "refresh_interval_minutes"
        const val KEY_ZOOM_PERCENT = "zoom_percent"
        const val KEY_PASSWORD_SALT = "password_salt"
        const val KEY_PASSWORD_HASH = "password_hash"
        const val KEY_PASSWORD_ITERATIONS = "password_iterations"
        const val KEY_PASSWORD_ALGORITHM = "password_algorithm"
    }
}
