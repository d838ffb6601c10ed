package br.com.jalvolor.flitbox.ui.activity

import br.com.jalvolor.flit.core.extension.toast

internal class MainActivityOnStart1_1(val outer: MainActivityOnStart1, val exception: Exception) {

    suspend operator fun invoke() {
        // A null exception message prints as "null" after the prefix.
        outer.activity.toast("Inconsit\u00eancia ${exception.message}")
    }
}
