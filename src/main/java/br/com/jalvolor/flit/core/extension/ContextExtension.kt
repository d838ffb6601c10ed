/*
 * Context helpers for info and error toasts through Toasty, an offline check that shows an error
 * toast, Firebase Analytics logging, and theme-aware drawable and color lookup. The
 * nullable-receiver versions return null or do nothing when the context is null. Analytics events
 * are sent on appScope and dispatched to a single-thread pool shared by every call. As a result
 * they are logged one after another in launch order, off the caller's thread.
 */
package br.com.jalvolor.flit.core.extension

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat

import br.com.jalvolor.flit.core.R
import br.com.jalvolor.flit.core.context.appScope
import br.com.jalvolor.flit.core.utils.FirestoreUtils

import com.google.firebase.analytics.FirebaseAnalytics

import es.dmoral.toasty.Toasty

import java.util.concurrent.Executors

import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * A single worker thread runs every analyticsLog call in turn.
 */
private val executorService = Executors.newFixedThreadPool(1)
private val coroutineDispatcher = executorService.asCoroutineDispatcher()

fun Context?.toast(@StringRes textId: Int, duration: Int = Toast.LENGTH_LONG) =
    this?.let { Toasty.info(it, textId, duration)?.show() }

fun Context?.toast(text: String, duration: Int = Toast.LENGTH_LONG) =
    this?.let { Toasty.info(it, text, duration)?.show() }

fun Context?.toastError(@StringRes textId: Int, duration: Int = Toast.LENGTH_LONG) =
    this?.let { Toasty.error(it, textId, duration)?.show() }

fun Context?.toastError(text: String, duration: Int = Toast.LENGTH_LONG) =
    this?.let { Toasty.error(it, text, duration)?.show() }

suspend fun Context?.toastIfInternetNotConnected() {
    // Shows the internet-failure error toast only when FirestoreUtils.isOnline returns false.
    if (!FirestoreUtils.isOnline()) {
        toastErrorInternet()
    }
}

fun Context?.toastErrorInternet() =
    toastError(R.string.falha_conexao_internet_toast)

fun Context?.analyticsLog(title: String, bundle: Bundle = Bundle.EMPTY) {
    this?.let {
        appScope.launch(coroutineDispatcher) {
            FirebaseAnalytics.getInstance(it).logEvent(
                title,
                bundle.addDefaultAnalytics()
            )
        }
    }
}

fun Context?.getDrawableSafe(id: Int): Drawable? =
    this?.let { ResourcesCompat.getDrawable(it.resources, id, it.theme) }

fun Context?.getColorSafe(id: Int): Int? =
    this?.let { ResourcesCompat.getColor(it.resources, id, it.theme) }

fun Context.getColorSafe(id: Int): Int =
    ResourcesCompat.getColor(this.resources, id, this.theme)
