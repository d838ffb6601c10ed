/*
 * Downloads a Firebase Storage reference into a local file in a way that can survive a Bundle save
 * and restore. start first tries to reattach to a running download found through the reference URL
 * saved by onSaveInstanceState, otherwise it begins a new getFile; either way it forwards the
 * task's events to the caller's callbacks. pause does nothing until start has set the task.
 */
package br.com.jalvolor.flit.core.manager

import android.os.Bundle
import android.util.Log
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import java.io.File

class DownloadJob(val file : File,
                  override val id : String,
                  override val storageReference: StorageReference) : ProviderStorage<FileDownloadTask.TaskSnapshot>{

    companion object {
        private const val NAME = "download_job"
    }

    private lateinit var task : FileDownloadTask
    /**
     * Adding id to the key lets several jobs share one Bundle without overwriting each other's
     * entry.
     */
    private val keyInstance : String = NAME+id

    override fun start(
        onBundle : () -> Bundle?,
        onSucess : (FileDownloadTask.TaskSnapshot) -> Unit,
        onPaused : (FileDownloadTask.TaskSnapshot) -> Unit,
        onProgress : (FileDownloadTask.TaskSnapshot, Int) -> Unit,
        onCanceled: () -> Unit,
        onFailure: (Exception) -> Unit) {
            // A successful restore has already assigned task, so the true branch reuses that task.
            task = if(onRestoreInstanceStage(onBundle.invoke())){
                task
            }else{
                storageReference.getFile(file)
            }
            task.apply {
                addOnSuccessListener { onSucess.invoke(it) }
                addOnCanceledListener { onCanceled.invoke() }
                addOnFailureListener { onFailure.invoke(it) }
                addOnPausedListener { onPaused.invoke(it) }
                addOnProgressListener {
                    // Example: 512 of 2048 bytes gives 100.0 * 512 / 2048 = 25.
                    val progress = (100.0 * it.bytesTransferred / it.totalByteCount).toInt()
                    onProgress.invoke(it, progress)
                }
            }


    }

    override fun pause() {
        // Without this check, calling pause before start would throw, because task is lateinit.
        if(::task.isInitialized){
            task.pause()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Full gs:// URL so the reference can be rebuilt with getReferenceFromUrl
        outState?.putString(keyInstance,storageReference.toString())
    }

    override fun onRestoreInstanceStage(savedInstanceState: Bundle?): Boolean {
        savedInstanceState?.let {
            val path : String? = savedInstanceState.getString(keyInstance)
            return try {
                path?.let{
                    // Only the first active download task for that reference is reattached; if
                    // there is none, the result is false and start begins a new download.
                    FirebaseStorage.getInstance().getReferenceFromUrl(path).activeDownloadTasks.firstOrNull()?.apply {
                        task = this
                        return true
                    }
                }
                false
            }catch (e : Exception){
                Log.e(DownloadJob::class.java.simpleName,"onRestoreInstanceStage",e)
                false
            }
        }
        return false
    }

}
