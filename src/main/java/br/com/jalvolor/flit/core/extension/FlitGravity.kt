/*
 * Maps start and end choices to Android Gravity integer constants.
 */
package br.com.jalvolor.flit.core.extension

import android.view.Gravity

enum class FlitGravity(val value: Int) {
    START(Gravity.START),
    END(Gravity.END)
}
