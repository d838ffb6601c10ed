// Stand-in for com.google.firebase:firebase-functions (no registry here serves it): the members the
// project calls; flitstubs.FirebaseBackend serves the callables.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import flitstubs.FirebaseBackend
import java.util.concurrent.TimeUnit

class FirebaseFunctions private constructor(private val backend: FirebaseBackend) {
    fun getHttpsCallable(name: String) = HttpsCallableReference(backend, name)

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseFunctions = FirebaseBackend.get().let { it.single(FirebaseFunctions::class.java) { FirebaseFunctions(it) } }
    }
}

class HttpsCallableReference internal constructor(private val backend: FirebaseBackend, private val name: String) {
    /** The local backend answers at once, so no timeout can elapse. */
    fun withTimeout(timeout: Long, units: TimeUnit) = this

    /**
     * The Task is already complete when call returns, while the real client completes it only
     * after the HTTPS request ends.
     */
    fun call(data: Any?): Task<HttpsCallableResult> = try {
        if (!backend.isOnline()) throw FirebaseFunctionsException("UNAVAILABLE", FirebaseFunctionsException.Code.UNAVAILABLE, null)
        Tasks.forResult(HttpsCallableResult(backend.call(name, data)))
    } catch (e: FirebaseFunctionsException) {
        Tasks.forException(e)
    } catch (e: Exception) {
        Tasks.forException(FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, null))
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException internal constructor(message: String, val code: Code, val details: Any?) : FirebaseException(message) {
    enum class Code { NOT_FOUND, INTERNAL, UNAVAILABLE }
}
