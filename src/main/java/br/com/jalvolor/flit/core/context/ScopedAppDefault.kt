/*
 * Base for plain objects that own main-thread coroutines; callers must call close, for example
 * through use, to cancel them. Once closed, the job stays cancelled, so the object cannot launch
 * again.
 */
package br.com.jalvolor.flit.core.context

import android.util.Log
import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class ScopedAppDefault : CoroutineScope, Closeable {

    private val job: CompletableJob = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main + loggingExceptionHandler

    override fun close() {
        Log.i("ScopedAppDefault", "close")
        job.cancel()
    }
}
