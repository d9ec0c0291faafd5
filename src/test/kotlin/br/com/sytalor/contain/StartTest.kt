package br.com.sytalor.contain

import android.content.Intent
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
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartTest {
    @Test
    fun firstRunOpensSetupWithDefaults() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        val next = shadowOf(main).nextStartedActivityForResult
        assertEquals(SetupActivity::class.java.name, next.intent.component!!.className)

        val setup = Robolectric.buildActivity(SetupActivity::class.java, next.intent).setup().get()
        assertEquals("https://XXX.example/painel", setup.findViewById<EditText>(R.id.urlInput).text.toString())
        assertEquals("5", setup.findViewById<EditText>(R.id.refreshMinutesInput).text.toString())
        assertEquals("100", setup.findViewById<EditText>(R.id.zoomPercentInput).text.toString())
        assertTrue(setup.findViewById<CheckBox>(R.id.kioskCheck).isChecked)
    }
}
