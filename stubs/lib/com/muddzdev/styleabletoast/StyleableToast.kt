// Stand-in for StyleableToast (com.muddzdev.styleabletoast, not served by the registry): shows an
// Android Toast with the given text, text colour and background colour.
package com.muddzdev.styleabletoast

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt

class StyleableToast private constructor() {

    class Builder(private val context: Context) {
        private var text: String = ""
        @ColorInt private var backgroundColor = Color.DKGRAY
        @ColorInt private var textColor = Color.WHITE

        fun text(text: String) = apply { this.text = text }

        fun backgroundColor(@ColorInt color: Int) = apply { backgroundColor = color }

        fun textColor(@ColorInt color: Int) = apply { textColor = color }

        @Suppress("DEPRECATION")
        fun show() {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).apply {
                view = TextView(context).apply {
                    text = this@Builder.text
                    setTextColor(textColor)
                    // A plain rectangle of colour, whereas StyleableToast draws a rounded
                    // background by default.
                    setBackgroundColor(backgroundColor)
                    setPadding(32, 16, 32, 16)
                }
            }.show()
        }
    }
}
