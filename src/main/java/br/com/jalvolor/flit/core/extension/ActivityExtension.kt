/*
 * Activity helpers for reading intent extras, hiding the soft keyboard and toggling
 * keep-screen-on. The nullable-receiver helpers do nothing when the activity or its window is
 * null.
 */
package br.com.jalvolor.flit.core.extension

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

inline fun <reified T> Activity.getExtra(extra: String): T? {
    // Missing extras or a missing key give null. Because T is reified, a value stored under
    // another type makes this cast throw.
    return intent.extras?.get(extra) as T?
}

fun Activity?.hideKeyboard() {
    if (this == null) {
        return
    }

    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    // Find the currently focused view, so we can grab the correct window token from it.
    var view = currentFocus

    // With no focused view there is no window token, so the keyboard is left as it is.
    if (view != null) {
        inputMethodManager.hideSoftInputFromWindow(
            view.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }
}

fun Activity?.keepActiveScreen() {
    disablekeepActiveScreen()
    this?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}

fun Activity?.disablekeepActiveScreen() {
    this?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
