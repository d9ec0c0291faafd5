/*
 * Reports true once requiredPresses arrive within maximumWindowMs of the first press, then starts
 * counting over.
 */
package br.com.sytalor.contain

internal class PressSequenceDetector(
    private val requiredPresses: Int,
    private val maximumWindowMs: Long
) {
    private var count = 0
    private var firstPressAt = 0L

    fun recordPress(nowMs: Long): Boolean {
        // With 3 presses in 2000 ms, presses at 0, 1500 and 2500 count 1, 2, then 1, because 2500
        // minus 0 exceeds the window.
        val startsNewWindow = count == 0 || nowMs - firstPressAt > maximumWindowMs
        if (startsNewWindow) {
            count = 1
            firstPressAt = nowMs
        } else {
            count++
        }

        if (count < requiredPresses) return false
        reset()
        return true
    }

    fun reset() {
        count = 0
        firstPressAt = 0L
    }
}
