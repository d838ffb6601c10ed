/*
 * Keeps in-memory caches of active, non-deleted users from Firestore, fed by two snapshot
 * listeners: one for the current account and company, one for account users flagged to clock in at
 * any company. start registers both listeners, and each applies document changes to its own map
 * before calling onDocumentChanged. stop detaches them. Lookups check the company map first and
 * fall back to the multi-company map, so a user in both resolves to the company entry.
 */
package br.com.jalvolor.flitbox.service

import android.util.Log
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.firebase.converter.UsuarioConverter
import br.com.jalvolor.flit.core.model.StatusUsuario
import br.com.jalvolor.flit.core.model.Usuario
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dotted path into the nested "parametros" map of the user document.
 */
private const val MULTI_EMPRESA = "parametros.marca_ponto_multi_empresa"

class UsuarioServiceMonitor(
    val onException: (e : Exception) -> Unit,
    val onDocumentChanged: () -> Unit,
) {

    private var registration: ListenerRegistration? = null
    private var registrationMultiEmpresa: ListenerRegistration? = null
    /**
     * Keyed by Firestore document id and changed only inside the snapshot callback.
     */
    private val usuarios = mutableMapOf<String, Usuario>()
    private val usuariosMultiEmpreas = mutableMapOf<String, Usuario>()

    /**
     * Calling start again replaces the earlier listeners, because each starter first removes its
     * previous registration.
     */
    suspend fun start() {
        withContext(Dispatchers.IO) {
            startListenerUsuario()
            startListenerMultiEmpresa()
        }
    }

    /**
     * The maps are not cleared, so lookups still return the last cached users after stop.
     */
    fun stop() {
        registrationMultiEmpresa?.remove()
        registration?.remove()
    }

    /**
     * A linear scan of the values. If two users share a pin, the first match in iteration order
     * wins, with the company map checked first.
     */
    fun getByPin(pin: Int) = usuarios.values.find { usuario -> usuario.pin == pin }
        ?: usuariosMultiEmpreas.values.find { usuario -> usuario.pin == pin }

    fun getById(id: String) = usuarios[id] ?: usuariosMultiEmpreas[id]

    private suspend fun startListenerUsuario() {
        registration?.remove()
        registration = FirebaseCollection.usuarios().whereEqualTo("conta_ref", FirebaseCollection.conta())
            .whereEqualTo("empresa_ref", FirebaseCollection.empresa())
            .whereEqualTo("excluido", false)
            .whereEqualTo("status", StatusUsuario.ATIVO.key)
            .addSnapshotListener { value, e ->
                Log.e("UsuarioServiceMonitor", "Size: ${value?.documents?.size}")
                // On error, both maps stay as they were and onDocumentChanged is not called.
                if (e != null) {
                    Log.e("UsuarioServiceMonitor", "startListenerUsuario", e)
                    onException(e)
                    return@addSnapshotListener
                }

                // Only the changes are applied. The first snapshot reports every match as ADDED,
                // which fills the empty map.
                value?.documentChanges?.forEach { dc ->
                    when (dc.type) {
                        DocumentChange.Type.ADDED, DocumentChange.Type.MODIFIED -> {
                            this.usuarios[dc.document.id] = UsuarioConverter().of(dc.document)
                        }
                        DocumentChange.Type.REMOVED -> {
                            // Firestore also reports REMOVED when a document stops matching the
                            // query, for example when its status is no longer active.
                            this.usuarios.remove(dc.document.id)
                        }
                    }
                }

                // Runs after every successful snapshot, even one with no changes.
                onDocumentChanged()
            }
    }

    // Users of the account allowed to clock in at any company, regardless of empresa_ref
    private suspend fun startListenerMultiEmpresa() {
        registrationMultiEmpresa?.remove()
        registrationMultiEmpresa = FirebaseCollection.usuarios().whereEqualTo("conta_ref", FirebaseCollection.conta())
            .whereEqualTo("excluido", false)
            .whereEqualTo("status", StatusUsuario.ATIVO.key)
            .whereEqualTo(MULTI_EMPRESA, true)
            .addSnapshotListener { value, e ->
                Log.e("UsuarioServiceMonitor", "Size multi: ${value?.documents?.size}")
                if (e != null) {
                    Log.e("UsuarioServiceMonitor", "startListenerMultiEmpresa", e)
                    onException(e)
                    return@addSnapshotListener
                }

                // This map can hold the same document id as the company map when a multi-company
                // user also belongs to the current company.
                value?.documentChanges?.forEach { dc ->
                    when (dc.type) {
                        DocumentChange.Type.ADDED, DocumentChange.Type.MODIFIED -> {
                            this.usuariosMultiEmpreas[dc.document.id] = UsuarioConverter().of(dc.document)
                        }
                        DocumentChange.Type.REMOVED -> {
                            this.usuariosMultiEmpreas.remove(dc.document.id)
                        }
                    }
                }

                onDocumentChanged()
            }
    }
}
