/*
 * An EditText for remote controls and hardware keyboards whose on-screen keyboard stays closed
 * until asked for. Pressing Center or Enter, or clicking, enables showSoftInputOnFocus and shows
 * the keyboard, and losing focus disables it again. Arrow keys always move focus to a neighbouring
 * view instead of moving the cursor. Other keys go to the standard EditText handling first. If
 * that neither handles a key nor changes the text, insertPrintableKey types the character itself,
 * and multi-character key events are inserted directly.
 */
package br.com.sytalor.contain

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

class TvEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : EditText(context, attrs, defStyleAttr) {

    init {
        // Off from the start, so the first D-pad move into the field does not pop the keyboard.
        showSoftInputOnFocus = false
    }

    /**
     * Replaces the selection, or inserts at the cursor when it is collapsed, then puts the cursor
     * after the new text; with "abc", selection 1 to 2 and value "xy", the result is "axyc" with
     * the cursor at 3.
     */
    private fun insertTextAtSelection(value: String): Boolean {
        if (value.isEmpty()) return false

        val editableText = text ?: return false
        // Selection ends may come in either order or be -1, so ordering and clamping give a valid
        // range: 4 and 2 become 2..4, and -1 and -1 become 0..0.
        val start = minOf(selectionStart, selectionEnd).coerceAtLeast(0)
        val end = maxOf(selectionStart, selectionEnd).coerceAtLeast(start)
        editableText.replace(start, end, value)
        setSelection(start + value.length)
        return true
    }

    // Maps key codes to characters when the key map yields no printable character.
    private fun insertPrintableKey(event: KeyEvent): Boolean {
        if (event.isCtrlPressed || event.isAltPressed) return false

        // The key map's character with the current meta state is used first; 0 or a control
        // character means there is none, so the table below decides.
        val unicode = event.getUnicodeChar(event.metaState)
        if (unicode != 0 && !Character.isISOControl(unicode)) {
            return insertTextAtSelection(String(Character.toChars(unicode)))
        }

        val key = when (event.keyCode) {
            in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> {
                val char = ('a' + (event.keyCode - KeyEvent.KEYCODE_A))
                // Shift and Caps Lock together still give uppercase; Caps Lock alone does not
                // affect digits or symbols.
                if (event.isShiftPressed || event.isCapsLockOn) char.uppercaseChar() else char
            }
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                val base = "0123456789"
                val shifted = ")!@#$%^&*("
                val index = event.keyCode - KeyEvent.KEYCODE_0
                // Shifted digits follow the US layout by index, so Shift+2 gives '@' and Shift+0
                // gives ')'.
                if (event.isShiftPressed) shifted[index] else base[index]
            }
            in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 ->
                ('0' + (event.keyCode - KeyEvent.KEYCODE_NUMPAD_0))
            KeyEvent.KEYCODE_SPACE -> ' '
            KeyEvent.KEYCODE_PERIOD -> if (event.isShiftPressed) '>' else '.'
            KeyEvent.KEYCODE_COMMA -> if (event.isShiftPressed) '<' else ','
            KeyEvent.KEYCODE_MINUS -> if (event.isShiftPressed) '_' else '-'
            KeyEvent.KEYCODE_EQUALS -> if (event.isShiftPressed) '+' else '='
            KeyEvent.KEYCODE_SLASH -> if (event.isShiftPressed) '?' else '/'
            KeyEvent.KEYCODE_SEMICOLON -> if (event.isShiftPressed) ':' else ';'
            KeyEvent.KEYCODE_APOSTROPHE -> if (event.isShiftPressed) '"' else '\''
            KeyEvent.KEYCODE_LEFT_BRACKET -> if (event.isShiftPressed) '{' else '['
            KeyEvent.KEYCODE_RIGHT_BRACKET -> if (event.isShiftPressed) '}' else ']'
            KeyEvent.KEYCODE_BACKSLASH -> if (event.isShiftPressed) '|' else '\\'
            KeyEvent.KEYCODE_GRAVE -> if (event.isShiftPressed) '~' else '`'
            KeyEvent.KEYCODE_AT -> '@'
            else -> return false
        }
        return insertTextAtSelection(key.toString())
    }

    /**
     * Soft input is enabled before focusing so this focus may show the keyboard. The showSoftInput
     * call is posted to run after the current event has finished.
     */
    private fun openOnScreenKeyboard() {
        showSoftInputOnFocus = true
        requestFocus()
        post {
            val inputMethodManager =
                context.getSystemService(InputMethodManager::class.java)
            inputMethodManager?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * super runs click listeners before the keyboard opens, and the click is always reported as
     * handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        openOnScreenKeyboard()
        return true
    }

    /**
     * All four arrows are consumed on both press and release so EditText never moves the cursor.
     * Focus moves only on the press, so each press moves it once, and it stays put when no view
     * lies in that direction.
     */
    private fun handleFormDpad(keyCode: Int, event: KeyEvent): Boolean {
        val direction = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> return false
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            focusSearch(direction)?.requestFocus()
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                openOnScreenKeyboard()
                true
            }
            else -> if (handleFormDpad(keyCode, event)) {
                true
            } else {
                val beforeText = text?.toString()
                val handled = super.onKeyDown(keyCode, event)
                // Counting a text change as handled keeps the fallback from inserting a second
                // copy of the character.
                if (handled || text?.toString() != beforeText) {
                    true
                } else {
                    insertPrintableKey(event)
                }
            }
        }
    }

    /**
     * Center and Enter releases are consumed to match onKeyDown, which already opened the keyboard
     * on the press.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> true
            else -> handleFormDpad(keyCode, event) || super.onKeyUp(keyCode, event)
        }
    }

    override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean {
        // Text carried by a multiple-key event is inserted whole; empty text goes to super.
        if (event.characters.orEmpty().isNotEmpty() &&
            insertTextAtSelection(event.characters.orEmpty())
        ) return true
        return super.onKeyMultiple(keyCode, repeatCount, event)
    }

    override fun onFocusChanged(
        focused: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        // After this, moving back into the field does not show the keyboard until the next click,
        // Center or Enter.
        if (!focused) {
            showSoftInputOnFocus = false
        }
    }
}
