/*
 * Watches three Firestore documents tied to a user and, on each error-free snapshot from any of
 * them, reloads the signed-in user and passes the result to a callback. start first drops earlier
 * listeners through stop, then registers one shared listener on the user or device document, the
 * account document and the company document under that account. The shared listener filters
 * through documentChanged and launches the reload on the IO dispatcher, so onChange runs off the
 * calling thread. The registrations are kept in companion fields, which stop uses to remove them.
 */
package br.com.jalvolor.flit.core.context

import android.util.Log
import br.com.jalvolor.flit.core.AppConf
import br.com.jalvolor.flit.core.extension.isValidAndExists
import br.com.jalvolor.flit.core.model.UsuarioLocal
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class UsuarioMonitor {
    companion object {
        private val tag = UsuarioMonitor::class.java.simpleName
        private var listenerUsuario: ListenerRegistration? = null
        private var listenerConta: ListenerRegistration? = null
        private var listenerEmpresa: ListenerRegistration? = null

        fun start(usuario: UsuarioLocal, onChange: (UsuarioLocal) -> Unit) {
            Log.e(tag, "Monitor Start")
            // Removes listeners from any earlier start, so repeated calls do not stack three more
            // registrations each time.
            stop()

            val listenerUpdated: (DocumentSnapshot?, FirebaseFirestoreException?) -> Unit = { document, exception ->
                if (documentChanged(document, exception)) {
                    appScope.launch(Dispatchers.IO) {
                        // The user is reloaded from the current auth session, not from the passed
                        // usuario, so a sign-out between snapshots yields naoAutenticado; a null
                        // from loadUserService falls back the same way.
                        val uid = FirebaseAuth.getInstance().currentUser?.uid
                        val usuarioMonitorado = if (uid == null) UsuarioLocal.naoAutenticado()
                        else UsuarioContext.loadUserService(uid) ?: UsuarioLocal.naoAutenticado()
                        Log.e(tag, "Usuario alterado: ${usuarioMonitorado.nome} - Autenticado: ${usuarioMonitorado.autenticado}")
                        onChange(usuarioMonitorado)
                    }
                }
            }

            val firestore = FirebaseFirestore.getInstance()
            // With isFlitTab the watched profile is the dispositivos document, otherwise the
            // usuarios one, both keyed by usuario.id.
            val refUsuario = if (AppConf.data.isFlitTab)
                firestore.collection("dispositivos").document(usuario.id)
            else
                firestore.collection("usuarios").document(usuario.id)

            val refConta = firestore.collection("contas").document(usuario.contaId)
            val refEmpresa = refConta.collection("empresas").document(usuario.empresaId)

            // EXCLUDE skips metadata-only updates, but each listener still gets its initial
            // snapshot, so one start can trigger up to three reloads.
            listenerUsuario = refUsuario.addSnapshotListener(MetadataChanges.EXCLUDE, listenerUpdated)
            listenerConta = refConta.addSnapshotListener(MetadataChanges.EXCLUDE, listenerUpdated)
            listenerEmpresa = refEmpresa.addSnapshotListener(MetadataChanges.EXCLUDE, listenerUpdated)
        }

        fun stop() {
            Log.e(tag, "Monitor Stop")
            listenerUsuario?.remove()
            listenerConta?.remove()
            listenerEmpresa?.remove()
        }

        @Suppress("KotlinConstantConditions", "RedundantIf")
        private fun documentChanged(document: DocumentSnapshot?, exception: FirebaseFirestoreException?): Boolean {
            // Errors are logged and swallowed, so a failed listener triggers no reload.
            if (exception != null) {
                Log.e(tag, "Internal: ${exception.message}", exception)
                return false
            }

            // A null document without an exception is still treated as a change.
            if (document == null) {
                return true
            }

            // Every snapshot without an error counts as a change, valid or not
            if (!document.isValidAndExists()) {
                return true
            }
            return true
        }
    }
}
