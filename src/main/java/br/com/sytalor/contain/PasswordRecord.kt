/*
 * Holds a stored hash, its salt, iteration count and algorithm name.
 */
package br.com.sytalor.contain

internal data class PasswordRecord(
    val saltHex: String,
    val hashHex: String,
    val iterations: Int,
    val algorithm: String
)
