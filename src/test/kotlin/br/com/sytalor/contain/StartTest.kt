/*
 * Checks what a remote-driven TV sees on first launch, with nothing saved yet. The application has
 * already started its setup server, the leanback launcher opens MainActivity, and MainActivity
 * starts SetupActivity for a result. Its form shows the default URL, a 5-minute refresh, 100% zoom
 * and all three checkboxes ticked.
 */
package br.com.sytalor.contain

import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class StartTest {
    @Test
    fun tvLauncherStartsTheServerAndFirstRunOpensSetupWithDefaults() {
        // The server runs before any activity exists, so it is started when the application is
        // created.
        assertTrue(app.isSetupServerRunning())
        val launch = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component?.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The test builds SetupActivity from the exact intent MainActivity started, so the
        // defaults come from that launch path.
        val next = shadowOf(main).nextStartedActivityForResult
        assertEquals(SetupActivity::class.java.name, next.intent.component?.className)
        val setup = Robolectric.buildActivity(SetupActivity::class.java, next.intent).setup().get()
        assertEquals("https://XXX.example/painel", setup.findViewById<EditText>(R.id.urlInput).text.toString())
        assertEquals("5", setup.findViewById<EditText>(R.id.refreshMinutesInput).text.toString())
        assertEquals("100", setup.findViewById<EditText>(R.id.zoomPercentInput).text.toString())
        listOf(R.id.displayOnlyCheck, R.id.autoStartCheck, R.id.kioskCheck).forEach { check ->
            assertTrue(setup.findViewById<CheckBox>(check).isChecked)
        }
    }
}
