/*
 * Base dialog fragment whose coroutines run on the main thread and are cancelled in onDestroy. Its
 * job is made once per instance, so a destroyed dialog cannot start new work in this scope.
 */
package br.com.jalvolor.flit.core.context

import androidx.annotation.CallSuper
import androidx.fragment.app.DialogFragment
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class ScopedAppDialogFragment : DialogFragment(), CoroutineScope {

    private val job: CompletableJob = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main + loggingExceptionHandler

    @CallSuper
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }
}
