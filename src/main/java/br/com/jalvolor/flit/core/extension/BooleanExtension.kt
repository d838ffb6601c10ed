/*
 * goneOrVisible hides the view on true; visibleOrGone shows it on true.
 */
package br.com.jalvolor.flit.core.extension

import android.view.View

fun Boolean.goneOrVisible() =
    if (this) View.GONE else View.VISIBLE

fun Boolean.visibleOrGone() =
    if (this) View.VISIBLE else View.GONE
