// Stand-in for Firebase Performance (served only as 22.0.5, which needs firebase-common 22 and
// appcompat 1.7): hands out traces that log their name and duration with android.util.Log.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

class FirebasePerformance private constructor() {

    fun newTrace(name: String): Trace = Trace(name)

    companion object {
        private val instance = FirebasePerformance()

        @JvmStatic
        fun getInstance(): FirebasePerformance = instance
    }
}
