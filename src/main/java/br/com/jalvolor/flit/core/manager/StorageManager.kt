/*
 * Registers ProviderStorage jobs by id and starts them, passing each a lambda that reads the
 * current bundle. Saving state replaces the bundle and forwards it to every job, while restoring
 * only replaces it.
 */
package br.com.jalvolor.flit.core.manager

import android.os.Bundle
import kotlinx.coroutines.CoroutineScope

class StorageManager(scope: CoroutineScope, var bundle: Bundle?) : CoroutineScope by scope {

    private val jobs: MutableMap<String, ProviderStorage<Any>> = mutableMapOf()

    fun add(uploadJob: ProviderStorage<Any>) {
        // A job with an id already present replaces the earlier one.
        jobs[uploadJob.id] = uploadJob
    }

    fun startAll() {
        jobs.forEach { (id, _) ->
            start(id)
        }
    }

    fun start(id: String) {
        start(id, onSucess = {}, onPaused = {}, onProgress = { _, _ -> }, onCanceled = {}, onFailure = {})
    }

    fun start(id: String, onSucess: (Any) -> Unit, onPaused: (Any) -> Unit, onProgress: (Any, Int) -> Unit, onCanceled: () -> Unit, onFailure: (Exception) -> Unit) {
        val job = jobs[id]

        // An unknown id leaves job null, so both calls do nothing.
        job?.pause()

        // The lambda reads bundle when it is invoked, not when start runs.
        job?.start({ bundle }, onSucess, onPaused, onProgress, onCanceled, onFailure)
    }

    fun onSaveInstanceState(outState: Bundle?) {
        bundle = outState

        jobs.forEach { (_, job) -> job.onSaveInstanceState(outState) }
    }

    fun onRestoreInstanceState(saveState: Bundle?) {
        bundle = saveState
    }

    fun exists(id: String): Boolean {
        return jobs[id] != null
    }
}
