/*
 * Defines an operation on a Firebase StorageReference that saves and restores its state through a
 * Bundle, can be paused, and reports success, pause, progress, cancellation or failure through
 * callbacks.
 */
package br.com.jalvolor.flit.core.manager

import android.os.Bundle
import com.google.firebase.storage.StorageReference

interface ProviderStorage<out T> {

    val id: String

    val storageReference: StorageReference

    fun onRestoreInstanceStage(savedInstanceState: Bundle?) : Boolean

    fun onSaveInstanceState(outState: Bundle?): Unit

    fun pause()

    fun start(
        onBundle: () -> Bundle?,
        onSucess: (T) -> Unit,
        onPaused: (T) -> Unit,
        onProgress: (T, Int) -> Unit,
        onCanceled: () -> Unit,
        onFailure: (Exception) -> Unit
    ) : Unit

}
