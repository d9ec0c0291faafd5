/*
 * Sends the boot-completed broadcast, runs the main looper so the receiver handles it, and reads
 * which activity the app started. Only a saved configuration with auto-start set launches
 * MainActivity, in a new task and marked as started from boot.
 */
package br.com.sytalor.contain

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private fun boot(): Intent? {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun bootLaunchesThePageOnlyWhenConfiguredWithAutoStart() {
        // With nothing configured, boot starts nothing.
        assertNull(boot())
        configure(autoStart = false)
        assertNull(boot())

        configure(autoStart = true)
        val launch = boot()!!
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        assertTrue(launch.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(launch.getBooleanExtra(MainActivity.EXTRA_STARTED_FROM_BOOT, false))
    }
}
