/*
 * Validates and normalizes the values the setup form accepts: a URL limited to http or https, a
 * minimum password length, and bounded refresh and zoom numbers.
 */
package br.com.sytalor.contain

import java.net.URI
import java.util.Locale

internal object ConfigValidator {
    const val MIN_PASSWORD_LENGTH = 6
    const val MIN_REFRESH_MINUTES = 0
    const val MAX_REFRESH_MINUTES = 24 * 60
    const val DEFAULT_REFRESH_MINUTES = 5
    const val MIN_ZOOM_PERCENT = 50
    const val MAX_ZOOM_PERCENT = 200
    const val DEFAULT_ZOOM_PERCENT = 100

    private val SCHEME_PATTERN = Regex("^[A-Za-z][A-Za-z0-9+.-]*://")

    fun normalizeUrl(rawValue: String): String? {
        val trimmed = rawValue.trim()
        if (trimmed.isEmpty() || trimmed.any(Char::isWhitespace)) {
            return null
        }

        val candidate = if (SCHEME_PATTERN.containsMatchIn(trimmed)) {
            trimmed
        } else {
            "https://" + trimmed
        }

        val uri = runCatching { URI(candidate) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        if (scheme != "http" && scheme != "https") {
            return null
        }
        if (uri.host.isNullOrBlank() || uri.userInfo != null) {
            return null
        }

        return uri.normalize().toASCIIString()
    }

    fun isPasswordValid(password: CharSequence): Boolean {
        return password.length >= MIN_PASSWORD_LENGTH
    }

    fun parseRefreshMinutes(rawValue: String): Int? {
        val value = rawValue.trim().toIntOrNull() ?: return null
        // Non-numeric or out-of-range input gives null rather than being clamped, unlike
        // ConfigRepository.load.
        return value.takeIf { it in MIN_REFRESH_MINUTES..MAX_REFRESH_MINUTES }
    }

    fun parseZoomPercent(rawValue: String): Int? {
        val value = rawValue.trim().toIntOrNull() ?: return null
        return value.takeIf { it in MIN_ZOOM_PERCENT..MAX_ZOOM_PERCENT }
    }
}
