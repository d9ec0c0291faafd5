/*
 * Drives SetupActivity's text fields with remote key presses through the window, as a TV delivers
 * them. It checks that D-pad focus moves exactly one field and that OK opens the soft keyboard. It
 * also checks that numpad digits replace the selection and that modified digits are ignored.
 */
package br.com.sytalor.contain

import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TV)
class TvEditTextTest {
    /**
     * Lazy, so each test builds its own SetupActivity on first use.
     */
    private val setup by lazy { Robolectric.buildActivity(SetupActivity::class.java).setup().get() }

    @Test
    fun dpadMovesFocusOnceAndOkOpensTheKeyboard() {
        val url = setup.findViewById<EditText>(R.id.urlInput)
        val keyboard = shadowOf(setup.getSystemService(InputMethodManager::class.java))
        assertTrue(url.isFocused)
        // A single DOWN press must land on the very next field, not skip past it.
        press(setup, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(R.id.passwordInput, focusedId(setup))
        assertFalse(keyboard.isSoftInputVisible)

        // OK only shows the keyboard; it neither moves focus nor types a character.
        press(setup, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(keyboard.isSoftInputVisible)
        assertEquals(R.id.passwordInput, focusedId(setup))
        assertEquals("", setup.findViewById<EditText>(R.id.passwordInput).text.toString())
    }

    @Test
    fun keysTheKeyMapCannotPrintAreTypedByKeyCodeOverTheSelection() {
        val refresh = setup.findViewById<EditText>(R.id.refreshMinutesInput)
        refresh.setText("150")
        refresh.requestFocus()
        // The selection runs backwards over "15". Typing 4 replaces it, so "150" becomes "40" with
        // the caret after the 4.
        refresh.setSelection(2, 0)
        press(setup, KeyEvent.KEYCODE_NUMPAD_4)
        assertEquals("40", refresh.text.toString())
        assertEquals(1, refresh.selectionStart)

        // With Ctrl or Alt held, the digit is not inserted and the text stays "40".
        press(setup, KeyEvent.KEYCODE_NUMPAD_7, KeyEvent.META_CTRL_ON)
        press(setup, KeyEvent.KEYCODE_NUMPAD_7, KeyEvent.META_ALT_ON)
        assertEquals("40", refresh.text.toString())
    }
}
