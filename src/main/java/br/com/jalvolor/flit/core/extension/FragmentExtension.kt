/*
 * Null-tolerant Fragment helpers that forward to the attached Context or Activity, returning null
 * or a fallback when the fragment or its host is missing; one of them reports the fragment's class
 * name as the Firebase Analytics current screen.
 */
package br.com.jalvolor.flit.core.extension

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment

import com.google.firebase.analytics.FirebaseAnalytics

fun Fragment.initAnalitics() {
    // The null check has to come before requireActivity, which throws when the fragment is
    // detached.
    if (this.activity != null && !requireActivity().isDestroyed) {
        FirebaseAnalytics.getInstance(requireActivity())
            .setCurrentScreen(requireActivity(), this::class.java.simpleName, null)
    }
}

fun Fragment?.analyticsLog(title: String, bundle: Bundle = Bundle.EMPTY) {
    this?.context?.analyticsLog(title, bundle)
}

fun Fragment?.getDrawableSafe(@DrawableRes id: Int): Drawable? {
    return this?.context?.getDrawableSafe(id)
}

fun Fragment?.getColorSafe(@ColorRes id: Int): Int {
    return this?.context?.getColorSafe(id) ?: -1
}

fun <T : View> Fragment?.findView(@IdRes id: Int): T? {
    return this?.activity?.findViewById(id)
}
