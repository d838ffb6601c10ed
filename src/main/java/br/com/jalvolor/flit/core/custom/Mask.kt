/*
 * Formats text typed into a Material text field against a pattern where '#' takes the next input
 * character and every other character is copied literally. Each change is stripped of separators,
 * rebuilt with convert and written back; the isUpdating flag makes deletions and the nested
 * callback from that write only store the digits in oldString, which convert uses to tell growing
 * text from shrinking text.
 */
package br.com.jalvolor.flit.core.custom

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class Mask(private val mask: String, private val editText: TextInputEditText, private val editTextParent: TextInputLayout) : TextWatcher {

    var isUpdating: Boolean = false
    var oldString: String = ""

    companion object {

        private const val MASK_CHAR = '#'

        /**
         * Removes only the listed separator characters; letters and other symbols pass through
         * unchanged.
         */
        fun unConvert(numberFull: String) =
            numberFull
            .replace(".", "")
            .replace("-", "")
            .replace("(", "")
            .replace(")", "")
            .replace("/", "")
            .replace(" ", "")
            .replace("*", "")

        // Literal mask characters are only inserted while the text grows; otherwise
        // digits fill every position until they run out.
        fun convert(number: String, mask: String, oldString: String = "") : String {
            val digits = unConvert(number)
            var result = ""
            var i = 0
            mask.toCharArray().forEach {m ->
                if (m != MASK_CHAR && digits.length > oldString.length) {
                    result += m.toString()
                } else {
                    try {
                        // Example: digits "12", mask "##.###" and oldString "1" give "12.",
                        // because the literal is added before the missing third digit ends the
                        // loop.
                        result += digits[i++]
                    } catch (e: Exception) {
                        return result
                    }
                }
            }
            return result
        }
    }

    override fun onTextChanged(number: CharSequence, start: Int, before: Int, count: Int) {
        val digits = unConvert(number.toString())

        // A change that inserts nothing, such as a deletion, is left unformatted.
        if (count == 0) {
            isUpdating = true
        }

        if (isUpdating) {
            oldString = digits
            isUpdating = false
            return
        }

        var masked = convert(digits, mask, oldString)
        // Set before setText so that the nested onTextChanged it fires only records oldString and
        // does not format again.
        isUpdating = true
        editText.setText(masked)
        // Puts the cursor at the end of the reformatted text.
        editText.setSelection(masked.length)
        editTextParent.error = null
    }

    override fun afterTextChanged(editable: Editable) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }
}
