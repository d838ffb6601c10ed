/*
 * Base ViewModel whose coroutines run on the main thread until onCleared cancels them.
 */
package br.com.jalvolor.flit.core.context

import androidx.annotation.CallSuper
import androidx.lifecycle.ViewModel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

abstract class ScopedViewModel : ViewModel(), CoroutineScope {
    /**
     * A SupervisorJob keeps one failing child from cancelling its siblings. The failure goes to
     * the logging handler instead.
     */
    private val job: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main + loggingExceptionHandler

    @CallSuper
    override fun onCleared() {
        job.cancel()
        super.onCleared()
    }
}
