/*
 * Keeps the ids of marcacoes that are waiting for server confirmation and reports each one once
 * its Firestore document passes isSavedInServer. start queues an id, and the first call also
 * registers a snapshot listener on this device's newest marcacao. Each time that snapshot passes
 * isSavedInServer, check goes through the queue, fetches each document and calls the callback for
 * the ones that pass. stop removes the listener, and exists reads the same uploads list that start
 * and check change.
 */
package br.com.jalvolor.flit.core.manager

import android.content.Context
import android.util.Log
import br.com.jalvolor.flit.core.extension.await
import br.com.jalvolor.flit.core.extension.isSavedInServer
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.utils.DispositivoUtils
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MarcacoesManager(
    val context: Context,
    val scope: CoroutineScope
) : CoroutineScope by scope {

    companion object {
        private const val TAG = "MarcacoesManager"
        private const val FIELD_DEVICE_ID = "dispositivo.device_id"
    }

    private var listenerRegistration: ListenerRegistration? = null
    /**
     * Ids still waiting for confirmation. start adds them, check removes them once they are
     * confirmed, and exists only reads them.
     */
    private val uploads = mutableListOf<String>()
    /**
     * Lets only one check pass run at a time. Callers that find it locked return at once instead
     * of waiting.
     */
    private val mutex = Mutex()

    suspend fun start(id: String, onSucess: suspend (String) -> Unit) = withContext(Dispatchers.IO) {
        uploads.add(id)
        // Only the first start registers the listener. Later calls just queue their id, so the
        // onSucess passed to the first call is the one every later check uses.
        if(listenerRegistration != null) return@withContext

        val marcacoesCollection = FirebaseCollection.marcacoes()

        // The descending datahora order with limit(1) means the listener sees only this device's
        // newest marcacao. MetadataChanges.INCLUDE makes it fire again when only the metadata
        // changes.
        listenerRegistration = marcacoesCollection
            .whereEqualTo(FIELD_DEVICE_ID, DispositivoUtils.getDeviceId(context))
            .orderBy("datahora", Query.Direction.DESCENDING)
            .limit(1)
            .addSnapshotListener(MetadataChanges.INCLUDE, EventListener<QuerySnapshot> { snapshot, error ->
                if(error != null) {
                    Log.e(TAG, "onStart", error)
                    return@EventListener
                }

                // A null or empty snapshot counts as offline, so no check is launched.
                val online = snapshot?.firstOrNull()?.isSavedInServer() ?: false

                Log.d(TAG, "online: ${online}")

                if(online) {
                    scope.launch(Dispatchers.IO) {
                        check(onSucess)
                    }
                }
            })
    }

    fun stop() {
        // Clearing the field lets a later start register a fresh listener. The call does nothing
        // when no listener exists.
        listenerRegistration?.remove().also { listenerRegistration = null }
    }

    suspend fun check(
        onSucess: suspend (String) -> Unit,
    ) {
        //Se já está verificando, só continua
        if(mutex.isLocked)
            return

        Log.d(TAG, "Check - Total: ${uploads.size}")
        mutex.withLock {
            val marcacoesCollection = FirebaseCollection.marcacoes()
            // Loops over a copy because matched ids are removed from uploads inside the loop.
            uploads.toList().forEach {
                Log.d(TAG, "check: $it")
                val online = withContext(Dispatchers.IO) {
                    // A null result counts as offline, so the id stays queued for a later check.
                    marcacoesCollection.document(it).get().await()?.isSavedInServer()
                } ?: false

                if(online) {
                    uploads.remove(it)
                    // The callback is launched rather than awaited, so a slow callback does not
                    // hold the mutex.
                    scope.launch {
                        onSucess(it)
                    }
                }

                Log.d(TAG, "check $it online: $online")
            }
        }
    }

    fun exists(id: String) = uploads.contains(id)

}
