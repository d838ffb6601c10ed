/*
 * Provides a process-wide coroutine scope whose uncaught failures are logged to Logcat and sent to
 * Crashlytics.
 */
package br.com.jalvolor.flit.core.context

import android.util.Log
import com.crashlytics.android.Crashlytics
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.plus

val loggingExceptionHandler = CoroutineExceptionHandler { _, throwable ->
    Log.e(TAG, throwable.message, throwable)
    Crashlytics.logException(throwable)
}

/**
 * GlobalScope carries no Job, so coroutines launched here are never cancelled by any lifecycle.
 */
val appScope = GlobalScope + loggingExceptionHandler

private const val TAG = "LoggingExceptionHandler"
