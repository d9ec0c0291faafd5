/*
 * Immutable settings record; the refresh interval and zoom defaults come from ConfigValidator.
 */
package br.com.sytalor.contain

data class AppConfig(
    val url: String,
    val autoStart: Boolean,
    val kioskMode: Boolean,
    val displayOnly: Boolean = true,
    val refreshIntervalMinutes: Int = ConfigValidator.DEFAULT_REFRESH_MINUTES,
    val zoomPercent: Int = ConfigValidator.DEFAULT_ZOOM_PERCENT,
)
