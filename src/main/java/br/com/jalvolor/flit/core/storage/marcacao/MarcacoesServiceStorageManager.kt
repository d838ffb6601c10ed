/*
 * Queues photo uploads in a local DAO and hands each queued id to MarcacoesManager, passing a
 * success callback that deletes the row and reports the remaining count through onCountChange. New
 * uploads are inserted first and then started; start() replays every stored id, and start(id)
 * replays one only if its row still exists. Each reported count comes from dao.size() converted to
 * Int.
 */
package br.com.jalvolor.flit.core.storage.marcacao

import android.content.Context
import android.util.Log
import br.com.jalvolor.flit.core.dao.UploadFotoRoom
import br.com.jalvolor.flit.core.dao.UploadFotoRoomDao
import br.com.jalvolor.flit.core.manager.MarcacoesManager
import br.com.jalvolor.flit.core.model.ArrayMemory
import br.com.jalvolor.flit.core.model.Usuario
import br.com.jalvolor.flit.core.utils.newDateTime
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.joda.time.LocalDateTime

class MarcacoesServiceStorageManager(
    scope: CoroutineScope,
    context: Context,
    private val onCountChange: (Int) -> Unit
) : CoroutineScope by scope {

    /**
     * A dedicated single-thread dispatcher used only for the replay loop in start(), apart from
     * Dispatchers.IO.
     */
    private val localContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private val storage: MarcacoesManager = MarcacoesManager(context, scope)
    private val dao = UploadFotoRoomDao(context)

    suspend fun start(id: String) = withContext(Dispatchers.IO) {
        // Returns null without uploading when no row exists for id, for example after the success
        // callback already deleted it.
        dao.getById(id) ?: return@withContext null
        upload(id)
    }

    suspend fun start() = withContext(localContext) {
        val uploads = dao.getAllIds()

        // The ids are fetched once up front, but each row is re-read before uploading, so rows
        // deleted meanwhile are skipped.
        for ((index, id) in uploads.withIndex()) {
            dao.getById(id)?.let {
                Log.e(TAG, "Upload: $it")
                upload(id)
            }

            Log.e(TAG, "${newDateTime()} - Executando: ${index}")
        }
        // The count is reported once, after the whole list has been handed off.
        onCountChange(dao.size().toInt())
    }

    fun stop() = storage.stop()

    suspend fun getPendentes() = withContext(Dispatchers.IO) { dao.getAllView() }

    suspend fun count() = onCountChange(dao.size().toInt())

    // Removes the sent entry from the local queue and refreshes the pending count.
    private val onUploadSucess: suspend (id: String) -> Unit = {
        dao.delete(it)
        delay(100)
        onCountChange(dao.size().toInt())
    }

    suspend fun upload(id: String, usuario: Usuario, imagem: ByteArray?, dataHora: LocalDateTime?) =
        withContext(Dispatchers.IO) {
            // The row is inserted before storage.start, so an upload whose success callback never
            // runs stays queued for a later start().
            dao.insertAll(
                UploadFotoRoom(
                    id,
                    usuario.id,
                    ArrayMemory(imagem),
                    dataHora,
                    usuario.email
                )
            )
            storage.start(id, onUploadSucess)
            // This count can still include the new entry until onUploadSucess deletes it.
            onCountChange(dao.size().toInt())
        }

    private suspend fun upload(id: String) = withContext(Dispatchers.IO) {
        storage.start(id, onUploadSucess)
    }

    companion object {
        const val TAG = "MarcacoesServiceManager"
    }
}
