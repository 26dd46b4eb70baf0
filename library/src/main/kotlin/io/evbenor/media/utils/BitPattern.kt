/*
 * Tests an integer against a bit pattern given as a string, by masking the value and comparing it
 * with the pattern's expected bits.
 */
package io.evbenor.media.utils

class BitPattern(str: String) {
    var str = str
    private val mask = H264Utils.byteMaskString("x", str).inv()
    private val maskedValue = H264Utils.byteMaskString("1", str)

    fun isMatch(value: Int): Boolean {
        // Infix and binds tighter than ==, so the value is masked first.
        return maskedValue == value and mask
    }
}
