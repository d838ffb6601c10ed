/*
 * Wraps Play services Task callbacks so Firestore work can be awaited from coroutines or handled
 * by a callback, and each wrapper surfaces failure differently: as a returned exception, a thrown
 * exception, null, false, or only a log entry, with some also reporting to Crashlytics. The
 * cache-first readers chain a cache read with a fallback get(), and the converter helpers turn
 * snapshots into models.
 */
package br.com.jalvolor.flit.core.extension

import android.util.Log
import br.com.jalvolor.flit.core.context.appScope
import br.com.jalvolor.flit.core.firebase.DocumentConverter
import br.com.jalvolor.flit.core.utils.newTime
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Log tag used only by asyncResultCheck.
 */
private const val TASK_SUCCESS_ASYNC = "asyncSuccessMonitor"

suspend fun <T : Any> Task<T>.awaitException(): java.lang.Exception? =
        suspendCancellableCoroutine { cont ->
            addOnCompleteListener {
                // If the waiting coroutine was cancelled, the listener does nothing, not even log.
                if (cont.isActive) {
                    when {
                        // Success and a failure without an exception both yield null, so only a
                        // non-null value signals failure.
                        it.isSuccessful -> cont.resume(null)
                        else -> {
                            Log.e("Task.await", "Message: ${it.exception?.toString()}", it.exception)
                            cont.resume(it.exception)
                        }
                    }
                }
            }
        }

suspend fun <T : Any> Task<T>.awaitSafe(): T =
        suspendCancellableCoroutine { cont ->
            addOnCompleteListener {
                if (cont.isActive) {
                    when {
                        it.isSuccessful -> cont.resume(it.result)
                        else -> {
                            // A failure without an exception is still raised as a
                            // RuntimeException, so the caller's await always throws on failure
                            // rather than returning.
                            val exception = it.exception ?: RuntimeException("Not success")
                            cont.resumeWithException(exception)
                        }
                    }
                }
            }
        }

/**
 * Unlike awaitSafe, failure never throws: the caller receives null, which it cannot tell apart
 * from a successful task whose result is null.
 */
suspend fun <T> Task<T>.await(onFail: (Exception?) -> Unit = {}): T? =
        suspendCancellableCoroutine { cont ->
            addOnCompleteListener {
                if (cont.isActive) {
                    when {
                        it.isSuccessful -> cont.resume(it.result)
                        else -> {
                            Log.e("Task.await", "Message: ${it.exception?.toString()}", it.exception)
                            cont.resume(null)
                            // onFail is invoked only after the continuation has already been
                            // resumed with null.
                            onFail.invoke(it.exception)
                        }
                    }
                }
            }
        }

// Reads from the local cache first and falls back to a normal get() when the cache read fails.
suspend fun DocumentReference.awaitByCacheFirst(scope: CoroutineScope = appScope): DocumentSnapshot? {
    // Start time for the elapsed-milliseconds values written to the log on both paths.
    val datainicial = newTime()
    return suspendCancellableCoroutine { cont ->
        get(Source.CACHE).addOnCompleteListener {
            when {
                it.isSuccessful -> {
                    Log.e("Task.await result time", "Success: ${newTime().millisOfDay - datainicial.millisOfDay}ms")
                    cont.resume(it.result)
                }
                else -> {
                    Log.e("Task.await result time", "TimeException: ${newTime().millisOfDay - datainicial.millisOfDay}ms - ex:${it.exception?.toString()}")
                    // The fallback runs on the IO dispatcher of the given scope, and get().await()
                    // yields null on failure, so null comes back when both reads fail.
                    scope.launch(Dispatchers.IO) {
                        Log.e("Task.await result time", "Continue with normal")
                        cont.resume(get().await())
                    }
                }
            }
        }
    }
}

// Reads from the local cache first and falls back to a normal get() when the cache read fails.
suspend fun Query.awaitByCacheFirst(scope: CoroutineScope = appScope): QuerySnapshot? {
    val datainicial = newTime()
    return suspendCancellableCoroutine { cont ->
        get(Source.CACHE).addOnCompleteListener {
            when {
                it.isSuccessful -> {
                    Log.e("Task.await result time", "Success: ${newTime().millisOfDay - datainicial.millisOfDay}ms")
                    cont.resume(it.result)
                }
                else -> {
                    Log.e("Task.await result time", "TimeException: ${newTime().millisOfDay - datainicial.millisOfDay}ms - ex:${it.exception?.toString()}")
                    scope.launch(Dispatchers.IO) {
                        // Same fallback as the document version, without its extra log line.
                        cont.resume(get().await())
                    }
                }
            }
        }
    }
}

/**
 * Callback form: failures are logged, sent to Crashlytics with the exception as cause, and
 * reported as result(null).
 */
fun <T> Task<T>.await(result: (T?) -> Unit) {
    addOnCompleteListener {
        when {
            it.isSuccessful -> result.invoke(it.result)
            else -> {
                Log.e("Task.await.result", "Message: ${it.exception?.toString()}", it.exception)
                Crashlytics.logException(Exception("Task.await result", it.exception))
                result(null)
            }
        }
    }
}

/**
 * Reduces the task to a success flag; with exportLog true, a failure is also sent to Crashlytics
 * with messageLog appended to the message.
 */
suspend fun <T> Task<T>.awaitSucess(
        exportLog: Boolean = false,
        messageLog: String = ""
): Boolean =
        suspendCancellableCoroutine { cont ->
            addOnCompleteListener {
                if (cont.isActive) {
                    when {
                        it.isSuccessful -> cont.resume(true)
                        else -> {
                            if (exportLog) {
                                Crashlytics.logException(Exception("awaitSucess $messageLog", it.exception))
                            }
                            Log.e("Task.awaitSucess", "Message: ${it.exception?.toString()}", it.exception)
                            cont.resume(false)
                        }
                    }
                }
            }
        }

/**
 * Fire-and-forget check: success is silent, and failure writes failMessage to the log and to
 * Crashlytics with the task's exception as cause.
 */
fun <T> Task<T>.asyncResultCheck(failMessage: String) {
    addOnCompleteListener {
        if (!it.isSuccessful) {
            Log.e(TASK_SUCCESS_ASYNC, failMessage)
            Crashlytics.logException(Exception(failMessage, it.exception))
        }
    }
}

fun <T> DocumentSnapshot.convert(converter: Class<out DocumentConverter<T, DocumentSnapshot>>): T {
    // A new converter is created reflectively on each call, so it needs an accessible no-argument
    // constructor.
    return converter.newInstance().of(this)
}

/**
 * Converts only the first document; an empty snapshot yields null without calling the converter.
 */
inline fun <T> QuerySnapshot.firstSafe(converter: (DocumentSnapshot) -> T): T? {
    return when {
        documents.isNotEmpty() -> converter.invoke(documents.first())
        else -> null
    }
}

/**
 * Same as above without conversion: null when the snapshot has no documents.
 */
inline fun QuerySnapshot.firstSafe(): DocumentSnapshot? = documents.firstOrNull()
