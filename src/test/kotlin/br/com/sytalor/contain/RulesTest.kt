package br.com.sytalor.contain

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The validator, password and key-sequence rules the jobs rest on; plain JVM, no TV needed. */
class RulesTest {
    @Test
    fun urlsAreNormalisedToHttpOrHttps() {
        assertEquals("https://painel.example/tv", ConfigValidator.normalizeUrl("  painel.example/tv "))
        assertEquals("http://intranet.local:8080/a?b=1", ConfigValidator.normalizeUrl("http://intranet.local:8080/x/../a?b=1"))
        listOf(
            "", "   ", "ftp://painel.example", "file:///etc/passwd", "javascript:alert(1)",
            "https://user:senha@painel.example", "https://painel example", "https://", "https://painel.example/a b",
        ).forEach { assertNull(it, ConfigValidator.normalizeUrl(it)) }
    }

    @Test
    fun refreshZoomAndPasswordLimits() {
        assertEquals(0, ConfigValidator.parseRefreshMinutes("0"))
        assertEquals(1440, ConfigValidator.parseRefreshMinutes(" 1440 "))
        listOf("-1", "1441", "", "5m").forEach { assertNull(it, ConfigValidator.parseRefreshMinutes(it)) }
        assertEquals(50, ConfigValidator.parseZoomPercent("50"))
        assertEquals(200, ConfigValidator.parseZoomPercent("200"))
        listOf("49", "201", "1e2").forEach { assertNull(it, ConfigValidator.parseZoomPercent(it)) }
        assertTrue(ConfigValidator.isPasswordValid("123456"))
        assertFalse(ConfigValidator.isPasswordValid("12345"))
    }

    @Test
    fun passwordRecordsVerifyOnlyTheRightPasswordAndIntactRecords() {
        val record = PasswordHasher.create("segredo1".toCharArray())
        assertEquals(32, record.saltHex.length)
        assertEquals(64, record.hashHex.length)
        assertTrue(PasswordHasher.verify("segredo1".toCharArray(), record))
        assertFalse(PasswordHasher.verify("segredo2".toCharArray(), record))
        listOf(
            record.copy(saltHex = record.saltHex.drop(1)),
            record.copy(hashHex = "zz" + record.hashHex.drop(2)),
            record.copy(hashHex = record.hashHex.dropLast(2)),
            record.copy(iterations = 9_999),
            record.copy(iterations = 2_000_001),
            record.copy(algorithm = "PBKDF2WithNothing"),
        ).forEach { damaged -> assertFalse(damaged.toString(), PasswordHasher.verify("segredo1".toCharArray(), damaged)) }

        // A record made with other settings verifies against its own parameters.
        val salt = ByteArray(16) { it.toByte() }
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec("segredo1".toCharArray(), salt, 10_000, 256)).encoded
        val hex = { bytes: ByteArray -> bytes.joinToString("") { "%02X".format(it) } }
        val older = PasswordRecord(hex(salt), hex(hash), 10_000, "PBKDF2WithHmacSHA256")
        assertTrue(PasswordHasher.verify("segredo1".toCharArray(), older))
    }

    @Test
    fun pressWindowIsMeasuredFromTheFirstPressAndAMatchStartsOver() {
        val detector = PressSequenceDetector(3, 1_000L)
        assertFalse(detector.recordPress(0L))
        assertFalse(detector.recordPress(400L))
        assertFalse(detector.recordPress(1_200L))
        assertFalse(detector.recordPress(1_300L))
        assertTrue(detector.recordPress(2_200L))
        assertFalse(detector.recordPress(2_300L))
        assertFalse(detector.recordPress(2_400L))
        detector.reset()
        assertFalse(detector.recordPress(2_500L))
    }
}
