/*
 * Base fragment whose main-thread coroutines live from onCreate to onDestroy. Launching before
 * onCreate throws because the lateinit job is not yet set. Subclasses must call super in both
 * overrides.
 */
package br.com.jalvolor.flit.core.context

import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

abstract class ScopedAppFragment : Fragment(), CoroutineScope {

    private lateinit var job: Job

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main + loggingExceptionHandler

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh job on each onCreate means a recreated fragment does not inherit a cancelled
        // one.
        job = Job()
    }

    @CallSuper
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }
}
