/*
 * Activity extensions that show a styled toast with a string resource formatted with one argument,
 * colored by severity.
 */
package br.com.jalvolor.flitbox.extension

import android.app.Activity

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import br.com.jalvolor.flitbox.R

import com.muddzdev.styleabletoast.StyleableToast

/**
 * White text on the app's primary color.
 */
fun Activity.toastInfo(@StringRes message: Int, formatArgs: String) {
    StyleableToast.Builder(this)
        .text(this.getString(message, formatArgs))
        .backgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        .textColor(ContextCompat.getColor(this, R.color.colorWhite))
        .show()
}

/**
 * Same shape as toastInfo, but on the platform's dark red background.
 */
fun Activity.toastError(@StringRes message: Int, formatArgs: String) {
    StyleableToast.Builder(this)
        .text(this.getString(message, formatArgs))
        .backgroundColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
        .textColor(ContextCompat.getColor(this, R.color.colorWhite))
        .show()
}
