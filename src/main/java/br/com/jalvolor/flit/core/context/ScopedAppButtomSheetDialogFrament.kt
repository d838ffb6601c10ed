/*
 * Base bottom sheet whose coroutines run on the main thread and are cancelled in onDestroy. The
 * job is created with the instance, so after onDestroy new launches here are cancelled at once.
 */
package br.com.jalvolor.flit.core.context

import androidx.annotation.CallSuper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class ScopedAppButtomSheetDialogFrament : BottomSheetDialogFragment(), CoroutineScope {

    private val job: CompletableJob = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main + loggingExceptionHandler

    @CallSuper
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }
}
