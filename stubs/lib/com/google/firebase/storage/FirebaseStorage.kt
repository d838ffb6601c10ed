// Stand-in for com.google.firebase:firebase-storage (no registry here serves it): the members the project
// calls, with the files of flitstubs.FirebaseBackend. A transfer runs on the main thread once there is a
// connection; without one it stays active (and can be paused) until the connection returns.
package com.google.firebase.storage

import android.app.Activity
import android.net.Uri
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import flitstubs.FirebaseBackend
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Executor

class FirebaseStorage private constructor(private val backend: FirebaseBackend, internal val bucket: String) {
    private val active = ArrayList<StorageTask<*>>()

    init {
        backend.onConnectivityChange { synchronized(active) { active.toList() }.forEach(::schedule) }
    }

    val reference: StorageReference get() = StorageReference(this, "")

    fun getReference(path: String) = reference.child(path)

    fun getReferenceFromUrl(url: String): StorageReference {
        require(url.startsWith("gs://")) { "The storage Uri could not be parsed: $url" }
        // The bucket named in the URL is dropped, so any bucket maps to this instance's files;
        // Firebase Storage throws IllegalArgumentException for another bucket and also accepts
        // https URLs.
        return reference.child(url.removePrefix("gs://").substringAfter('/', ""))
    }

    internal fun file(reference: StorageReference) = backend.storageFile(reference.location)

    internal fun <T : StorageTask<*>> start(task: T): T {
        synchronized(active) { active += task }
        schedule(task)
        return task
    }

    internal fun active(reference: StorageReference) = synchronized(active) { active.filter { it.reference.location == reference.location } }

    private fun schedule(task: StorageTask<*>) = FirebaseBackend.post {
        if (backend.isOnline() && task.run()) synchronized(active) { active.remove(task) }
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseStorage = FirebaseBackend.get().let {
            it.single(FirebaseStorage::class.java) { FirebaseStorage(it, FirebaseApp.getInstance().options.storageBucket.orEmpty()) }
        }
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, internal val location: String) {
    val path: String get() = "/$location"

    val activeUploadTasks: List<UploadTask> get() = storage.active(this).filterIsInstance<UploadTask>()

    val activeDownloadTasks: List<FileDownloadTask> get() = storage.active(this).filterIsInstance<FileDownloadTask>()

    fun child(path: String) = StorageReference(storage, (location.split('/') + path.split('/')).filter(String::isNotEmpty).joinToString("/"))

    /** The metadata is not kept. */
    fun putBytes(bytes: ByteArray, metadata: StorageMetadata) =
        storage.start(UploadTask(this, storage.file(this), bytes.size.toLong()) { bytes })

    /** Uploads are written whole, so there is no session to resume. */
    fun putFile(uri: Uri, metadata: StorageMetadata, existingUploadUri: Uri?) =
        File(uri.path!!).let { source -> storage.start(UploadTask(this, storage.file(this), source.length(), source::readBytes)) }

    fun getFile(destination: File) = storage.start(FileDownloadTask(this, storage.file(this), destination))

    override fun toString() = "gs://${storage.bucket}$path"
}

class StorageMetadata

fun interface OnPausedListener<T> {
    fun onPaused(snapshot: T)
}

fun interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}

abstract class StorageTask<S> internal constructor(internal val reference: StorageReference) : Task<S>() {
    private val source = TaskCompletionSource<S>()
    private val pausedListeners = ArrayList<OnPausedListener<in S>>()
    private val progressListeners = ArrayList<OnProgressListener<in S>>()
    private var paused = false

    internal abstract fun transfer(): S

    internal abstract fun waiting(): S

    /** On the main thread: true once the task is over, false while it is paused. */
    internal fun run(): Boolean {
        // A paused task returns false on every retry and stays in the active list, so it never
        // finishes; unlike Firebase Storage, this stub has no resume().
        if (paused) return false
        try {
            val snapshot = transfer()
            // Progress listeners are called once, after the whole transfer, with full counts;
            // Firebase Storage reports progress repeatedly while bytes move.
            progressListeners.forEach { it.onProgress(snapshot) }
            source.setResult(snapshot)
        } catch (e: Exception) {
            source.setException(e)
        }
        return true
    }

    fun pause(): Boolean {
        if (paused || isComplete) return false
        paused = true
        FirebaseBackend.post { pausedListeners.forEach { it.onPaused(waiting()) } }
        return true
    }

    fun addOnPausedListener(listener: OnPausedListener<in S>) = apply { pausedListeners += listener }

    fun addOnProgressListener(listener: OnProgressListener<in S>) = apply { progressListeners += listener }

    override fun isComplete() = source.task.isComplete

    override fun isSuccessful() = source.task.isSuccessful

    override fun isCanceled() = source.task.isCanceled

    override fun getResult(): S = source.task.result

    override fun <X : Throwable?> getResult(type: Class<X>): S = source.task.getResult(type)

    override fun getException() = source.task.exception

    override fun addOnSuccessListener(listener: OnSuccessListener<in S>) = apply { source.task.addOnSuccessListener(listener) }

    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in S>) =
        apply { source.task.addOnSuccessListener(executor, listener) }

    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in S>) =
        apply { source.task.addOnSuccessListener(activity, listener) }

    override fun addOnFailureListener(listener: OnFailureListener) = apply { source.task.addOnFailureListener(listener) }

    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener) =
        apply { source.task.addOnFailureListener(executor, listener) }

    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener) =
        apply { source.task.addOnFailureListener(activity, listener) }

    override fun addOnCanceledListener(listener: OnCanceledListener) = apply { source.task.addOnCanceledListener(listener) }
}

class UploadTask internal constructor(
    reference: StorageReference,
    private val target: File,
    private val size: Long,
    private val bytes: () -> ByteArray
) : StorageTask<UploadTask.TaskSnapshot>(reference) {
    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long) {
        val uploadSessionUri: Uri? get() = null
    }

    override fun waiting() = TaskSnapshot(0, size)

    override fun transfer(): TaskSnapshot {
        val data = bytes()
        target.parentFile?.mkdirs()
        target.writeBytes(data)
        return TaskSnapshot(data.size.toLong(), data.size.toLong())
    }
}

class FileDownloadTask internal constructor(
    reference: StorageReference,
    private val remote: File,
    private val destination: File
) : StorageTask<FileDownloadTask.TaskSnapshot>(reference) {
    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)

    override fun waiting() = TaskSnapshot(0, remote.length())

    override fun transfer(): TaskSnapshot {
        /**
         * A missing object fails with FileNotFoundException here, whereas Firebase Storage fails
         * with a StorageException of code ERROR_OBJECT_NOT_FOUND.
         */
        if (!remote.isFile) throw FileNotFoundException("Object does not exist at location.")
        remote.copyTo(destination, overwrite = true)
        return TaskSnapshot(remote.length(), remote.length())
    }
}
