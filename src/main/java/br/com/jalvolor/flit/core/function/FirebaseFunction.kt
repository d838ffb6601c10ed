/*
 * Runs a suspending block on the IO dispatcher inside a Firebase Performance trace named by the
 * caller. The trace is stopped in a finally block, so it ends even when the block throws.
 */
package br.com.jalvolor.flit.core.function

import android.util.Log
import com.google.firebase.perf.FirebasePerformance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

suspend fun <T> asyncPerformance(name: String, block: suspend () -> T): T = withContext(Dispatchers.IO) {
  val trace = FirebasePerformance.getInstance().newTrace(name)
  try {
    trace.start()
    block()
  } finally {
    trace.stop()
  }
}

suspend fun <T> asyncPerformanceTimeOut(timeOutInMillis: Long, name: String, block: suspend () -> T): T? = withContext(Dispatchers.IO) {
  val trace = FirebasePerformance.getInstance().newTrace(name)
  try {
    trace.start()
    // A block that runs past the limit is cancelled, and the call yields null.
    withTimeoutOrNull(timeOutInMillis) {
      block()
    }
  } finally {
    try {
      trace.stop()
    } catch (e: Exception) {
      Log.i("Fail", "Message: ${e.message}")
    }
  }
}
