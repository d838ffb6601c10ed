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
            val s = unConvert(number)
            var s1 = ""
            var i = 0
            mask.toCharArray().forEach {m ->
                if (m != MASK_CHAR && s.length > oldString.length) {
                    s1 += m.toString()
                } else {
                    try {
                        // Reading past the last digit throws and ends the output early: mask
                        // "###.###", number "1234", oldString "123" gives "123.4".
                        s1 += s[i++]
                    } catch (e: Exception) {
                        return s1
                    }
                }
            }
            return s1
        }
    }

    override fun onTextChanged(number: CharSequence, start: Int, before: Int, count: Int) {
        val s = unConvert(number.toString())

        // Deleting text is never reformatted; only oldString is updated.
        if (count == 0) {
            isUpdating = true
        }

        if (isUpdating) {
            oldString = s
            isUpdating = false
            return
        }

        var s0 = convert(s, mask, oldString)
        // Set before setText, because setText calls onTextChanged again; that nested call only
        // records the unmasked text as oldString and returns, so the mask is not applied twice.
        isUpdating = true
        editText.setText(s0)
        editText.setSelection(s0.length)
        editTextParent.error = null
    }

    override fun afterTextChanged(editable: Editable) {

    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

    }
}
