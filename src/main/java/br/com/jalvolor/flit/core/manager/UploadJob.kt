/*
 * Uploads either a File or a ByteArray to Firebase Storage and passes the UploadTask's success,
 * cancel, failure, pause and progress events to caller callbacks. start first tries to reattach to
 * an upload still running on the reference saved in a Bundle by onSaveInstanceState. Otherwise it
 * starts a new upload, and file uploads resume from a session URI kept in SharedPreferences. The
 * progress listener stores that URI the first time Firebase reports one. pause only acts after
 * start has set the task.
 */
package br.com.jalvolor.flit.core.manager

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log

import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.OnPausedListener
import com.google.firebase.storage.OnProgressListener
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

import java.io.File

import br.com.jalvolor.flit.core.context.appScope
import br.com.jalvolor.flit.core.extension.put

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UploadJob(
    context: Context,
    val file:Any,
    private val storageMetadata: StorageMetadata,
    override val id: String,
    override val storageReference: StorageReference,
    val onSucessResult:suspend ()->Unit,
) : ProviderStorage<UploadTask.TaskSnapshot> {
    /**
     * Set only inside start, either by restore or by a new upload, so pause checks isInitialized
     * before using it.
     */
    private lateinit var task:UploadTask

    companion object {
        private const val NAME = "upload_job"
        private const val SESSION_URI = "session_uri"
    }

    init {
        // start later casts file to one of these two types, so any other type fails here with a
        // RuntimeException.
        if(file !is File && file !is ByteArray){
            throw RuntimeException("Arquivo precisa ser válido")
        }
    }

    private val preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    /**
     * Both keys include id so that several jobs can share one preferences file and one Bundle
     * without overwriting each other's entries.
     */
    private val keyInstance = "${NAME}_$id"
    private val keySessionUri = "${SESSION_URI}_$id"
    /**
     * The flag belongs to this instance only, so a new UploadJob with the same id may write the
     * session URI again.
     */
    private var sessionSaved = false // evitar gravar multiplas vezes

    private var sessionUri:Uri ? = null

    override fun start(
        onBundle:()-> Bundle?,
        onSucess: (UploadTask.TaskSnapshot) -> Unit,
        onPaused: (UploadTask.TaskSnapshot) -> Unit,
        onProgress: (UploadTask.TaskSnapshot, progress:Int) -> Unit,
        onCanceled: () -> Unit,
        onFailure: (Exception) -> Unit
    ) {

        // When restore returns true, task already points at the running upload and no new upload
        // starts, but the listeners below are still attached.
        if(!onRestoreInstanceStage(onBundle())){
            preferences.getString(keySessionUri,null)?.let {
                sessionUri = Uri.parse(it)
            }
            // Only putFile takes the stored session URI; a ByteArray upload always starts from
            // scratch.
            task = if(file is ByteArray){
                storageReference.putBytes(file,storageMetadata)
            }else{
                storageReference.putFile(Uri.fromFile(file as File),storageMetadata,sessionUri)
            }
        }

        task.apply {

            addOnSuccessListener(object :OnSuccessListener<UploadTask.TaskSnapshot>{
                override fun onSuccess(snapshot: UploadTask.TaskSnapshot) {
                    // onSucessResult is a suspend function, so it runs on appScope's IO
                    // dispatcher, and onSucess is called right away without waiting for it.
                    appScope.launch(Dispatchers.IO) {
                        onSucessResult()
                    }
                    onSucess(snapshot)
                }
            })

            addOnCanceledListener(object: OnCanceledListener {
                override fun onCanceled() {
                    onCanceled.invoke()
                }
            })

            addOnFailureListener(object :OnFailureListener{
                override fun onFailure(e: Exception) {
                    onFailure.invoke(e)
                }
            })

            addOnPausedListener(object : OnPausedListener<UploadTask.TaskSnapshot> {
                override fun onPaused(taskSnapshot: UploadTask.TaskSnapshot) {
                    onPaused.invoke(taskSnapshot)
                }
            })

            addOnProgressListener(object :OnProgressListener<UploadTask.TaskSnapshot> {
                override fun onProgress(snapshot: UploadTask.TaskSnapshot) {

                    // guardar sessao de upload quando ela aparecer
                    sessionUri = snapshot.uploadSessionUri
                    if (sessionUri != null && !sessionSaved) {
                        sessionSaved = true
                        preferences.put(keySessionUri, sessionUri!!.toString())
                    }

                    // For example, 2,500 of 10,000 bytes gives 25.0, and toInt truncates it to 25.
                    val progress:Int = (100.0 * snapshot.bytesTransferred / snapshot.totalByteCount).toInt()
                    onProgress.invoke(snapshot,progress)
                }
            })
        }
    }

    override fun pause() {
        if(::task.isInitialized){
            task.pause()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.apply {
            // Only the reference's string is saved; onRestoreInstanceStage turns it back into a
            // reference and looks up its active uploads.
            putString(keyInstance,storageReference.toString())
        }
    }

    override fun onRestoreInstanceStage(savedInstanceState: Bundle?):Boolean {
        return if(savedInstanceState != null){
            savedInstanceState.getString(keyInstance)?.let {
                try {
                    val storage = FirebaseStorage.getInstance()
                    // Takes the first active upload on that reference. If there is none, or the
                    // URL cannot be parsed and the exception is logged, false is returned and
                    // start begins a new upload.
                    storage.getReferenceFromUrl(it).activeUploadTasks.firstOrNull()?.let {
                        task = it
                        // This return leaves onRestoreInstanceStage itself, not just the let
                        // lambda.
                        return true
                    }
                }catch (e:Exception){
                    Log.e("UploadJob","onRestoreInstanceStage",e)
                }
            }
            false
        }else{
            false
        }
    }
}
