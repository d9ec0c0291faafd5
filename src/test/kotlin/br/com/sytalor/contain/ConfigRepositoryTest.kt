/*
 * Checks ConfigRepository against the raw shared preferences file it writes. One test shows save
 * refusing a missing first password, a URL without a scheme, or an out-of-range refresh interval
 * or zoom, and storing nothing in those cases. It then accepts a later save with no password once
 * a password is stored. The other test edits stored fields directly: load must clamp numbers, and
 * isConfigured must need the flag, a non-blank URL and a usable password record.
 */
package br.com.sytalor.contain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigRepositoryTest {
    private val repository by lazy { ConfigRepository(app) }
    /**
     * Opened by name so tests can change fields behind the repository's back.
     */
    private val stored by lazy { app.getSharedPreferences("conta_in_config", 0) }
    private val good = AppConfig("https://painel.example/tv", autoStart = true, kioskMode = true)

    @Test
    fun saveStoresNothingUnlessNormalisedInRangeAndWithAPassword() {
        val password = "segredo1".toCharArray()
        assertFalse(repository.save(good, null))
        assertFalse(repository.save(good.copy(url = "painel.example/tv"), password))
        assertFalse(repository.save(good.copy(refreshIntervalMinutes = 1441), password))
        assertFalse(repository.save(good.copy(zoomPercent = 49), password))
        assertNull(repository.load())
        assertFalse(repository.isConfigured())

        assertTrue(repository.save(good, password))
        // Once a password is stored, saving with null keeps it: the first password still verifies
        // afterwards.
        assertTrue(repository.save(good.copy(zoomPercent = 150), null))
        assertEquals(150, repository.load()?.zoomPercent)
        assertTrue(repository.verifyPassword("segredo1".toCharArray()))
    }

    @Test
    fun loadClampsStoredNumbersAndConfiguredNeedsFlagUrlAndRecord() {
        configure()
        // Out-of-range stored numbers are clamped on load: a zoom of 300 reads as 200 and a
        // refresh of -5 reads as 0.
        stored.edit().putInt("zoom_percent", 300).putInt("refresh_interval_minutes", -5).commit()
        assertEquals(200, repository.load()?.zoomPercent)
        assertEquals(0, repository.load()?.refreshIntervalMinutes)
        assertTrue(repository.isConfigured())

        // Zero iterations makes the password record unusable, so the repository counts as
        // unconfigured and no password verifies.
        stored.edit().putInt("password_iterations", 0).commit()
        assertFalse(repository.isConfigured())
        assertFalse(repository.verifyPassword("segredo1".toCharArray()))
        configure()
        // A blank URL makes load return null, not a config with an empty address.
        stored.edit().putString("url", " ").commit()
        assertNull(repository.load())
        assertFalse(repository.isConfigured())
        configure()
        stored.edit().putBoolean("configured", false).commit()
        assertFalse(repository.isConfigured())
    }
}
