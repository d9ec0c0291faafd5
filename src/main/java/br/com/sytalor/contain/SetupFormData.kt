/*
 * Groups the URL, start and display flags, refresh minutes and zoom percent.
 */
package br.com.sytalor.contain

internal data class SetupFormData(
    val url: String,
    val autoStart: Boolean,
    val kioskMode: Boolean,
    val displayOnly: Boolean,
    val refreshIntervalMinutes: Int,
    val zoomPercent: Int
)
