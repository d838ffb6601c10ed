package br.com.jalvolor.flit.core.extension

import android.view.ViewGroup

import br.com.jalvolor.flit.core.context.ScopedAppDialogFragment

/**
 * Makes the dialog window full width with height fitting its content; does nothing if the dialog
 * or its window is null.
 */
fun ScopedAppDialogFragment.reorganizeView() {
    dialog?.let { dialog ->
        val dialogWindow = dialog.window
        dialogWindow?.let {
            it.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }
}
