// Stand-in for Firebase Performance's Trace: times start() to stop() on the uptime clock and logs it.
package com.google.firebase.perf.metrics

import android.os.SystemClock
import android.util.Log

class Trace internal constructor(val name: String) {

    private var startedAt = -1L

    fun start() {
        startedAt = SystemClock.elapsedRealtime()
    }

    fun stop() {
        if (startedAt < 0) {
            Log.w(TAG, "trace '$name' stopped without start")
            return
        }
        Log.i(TAG, "trace '$name': ${SystemClock.elapsedRealtime() - startedAt} ms")
        startedAt = -1L
    }

    private companion object {
        const val TAG = "FirebasePerformance"
    }
}
