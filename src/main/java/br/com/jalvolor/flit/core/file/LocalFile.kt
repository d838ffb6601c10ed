/*
 * Stores and looks up byte files in a directory under the app cache whose name each subclass picks
 * through path. That directory is created again on every access. Saved files are handed out as
 * content Uris through FileProvider.
 */
package br.com.jalvolor.flit.core.file

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.core.content.FileProvider

import br.com.jalvolor.flit.core.AppConf

import com.crashlytics.android.Crashlytics

import java.io.File
import java.io.FileOutputStream

abstract class LocalFile(
    val context: Context
) {

    companion object {
        private val TAG = LocalFile::class.java.simpleName
    }

    /**
     * Subdirectory of context.cacheDir. It is read again on every call, so each method resolves
     * against its current value.
     */
    abstract val path: String

    open fun get(name: String): File? {
        // A missing file yields null. An existing one is resolved a second time, which logs and
        // runs mkdirs again.
        if (!exists(name)) return null
        return name.fileByName()
    }

    open fun exists(name: String): Boolean {
        return name.fileByName().exists()
    }

    /**
     * Writes over any existing file with the same name.
     */
    open fun save(data: ByteArray, name: String): Uri {
        val file = File(getPrivateAlbumStorageDir(), name)
        Log.i(TAG, "Save ${file.absolutePath}")
        try {
            FileOutputStream(file).use { it.write(data) }
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao salvar arquivo", e)
            Crashlytics.logException(
                RuntimeException("Falha ao salvar arquivo no path $path", e)
            )
        }
        // getUriForFile throws IllegalArgumentException when this directory is not under the paths
        // configured for this provider authority.
        return FileProvider.getUriForFile(
            context, AppConf.data.applicationId, file
        )
    }

    private fun String.fileByName(): File {
        val file = File(getPrivateAlbumStorageDir(), this)
        Log.d(TAG, "fileByName: ${file.absolutePath} - exists: ${file.exists()}")
        return file
    }

    private fun getPrivateAlbumStorageDir(): File {
        val file = File(context.cacheDir, path)
        val mkdirs = file.mkdirs()
        // mkdirs returns false when the directory already exists, so only both checks failing
        // means it is really missing.
        if (!mkdirs && !file.exists())
            Log.e(TAG, "Diretório '${file.path}' não criado")
        return file
    }

    open fun createFile(name: String): File {
        // Only builds the File object. Nothing is written to disk, and the file exists only after
        // a caller writes to it.
        val file = File(getPrivateAlbumStorageDir(), name)
        Log.d(TAG, "File created: ${file.absolutePath}")
        return file
    }
}
