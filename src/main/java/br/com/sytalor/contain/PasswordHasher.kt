/*
 * Hashes passwords with PBKDF2 under a fresh random salt and checks candidates against stored
 * records. create derives a key with the default iteration count and algorithm and returns it
 * hex-encoded along with the salt. verify decodes the record, derives again with the record's own
 * iteration count and algorithm, and compares with MessageDigest.isEqual. Malformed hex, an
 * out-of-range iteration count or a failed derivation all make verify return false instead of
 * throwing.
 */
package br.com.sytalor.contain

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

internal object PasswordHasher {
    const val DEFAULT_ITERATIONS = 150_000
    private const val ALGORITHM = "PBKDF2WithHmacSHA1"
    private const val KEY_LENGTH_BITS = 256
    private const val SALT_LENGTH_BYTES = 16

    fun create(password: CharArray, random: SecureRandom = SecureRandom()): PasswordRecord {
        val salt = ByteArray(SALT_LENGTH_BYTES).also(random::nextBytes)
        val hash = derive(password, salt, DEFAULT_ITERATIONS, ALGORITHM)
        return PasswordRecord(
            saltHex = salt.toHex(),
            hashHex = hash.toHex(),
            iterations = DEFAULT_ITERATIONS,
            algorithm = ALGORITHM
        )
    }

    fun verify(password: CharArray, record: PasswordRecord): Boolean {
        val salt = record.saltHex.hexToBytesOrNull() ?: return false
        val expectedHash = record.hashHex.hexToBytesOrNull() ?: return false
        // runCatching turns the require failure from derive and an unknown algorithm name from the
        // record into a false result.
        val actualHash = runCatching {
            derive(password, salt, record.iterations, record.algorithm)
        }.getOrNull() ?: return false

        return MessageDigest.isEqual(expectedHash, actualHash)
    }

    private fun derive(
        password: CharArray,
        salt: ByteArray,
        iterations: Int,
        algorithm: String
    ): ByteArray {
        // This bound also applies to stored records, so a record outside 10,000 to 2,000,000
        // iterations can never verify.
        require(iterations in 10_000..2_000_000) { "Invalid iteration count" }
        val spec = PBEKeySpec(password, salt, iterations, KEY_LENGTH_BITS)
        return try {
            SecretKeyFactory.getInstance(algorithm).generateSecret(spec).encoded!!
        } finally {
            // Runs in finally, so the spec's password is wiped even when key generation throws.
            spec.clearPassword()
        }
    }

    /**
     * Each byte becomes two lowercase digits, with negative bytes formatted unsigned, so -1 gives
     * "ff" and a 16-byte salt gives 32 characters.
     */
    private fun ByteArray.toHex(): String =
        joinToString(separator = "") { byte -> "%02x".format(byte) }

    private fun String.hexToBytesOrNull(): ByteArray? {
        if (length % 2 != 0) return null
        if (any { it.digitToIntOrNull(16) == null }) return null
        // Each digit pair parses to 0..255 and toByte wraps it, so "ff" becomes 255 and then -1.
        return ByteArray(length / 2) { index ->
            substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }
}
