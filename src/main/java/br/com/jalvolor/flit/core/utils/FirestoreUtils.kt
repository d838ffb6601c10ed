/*
 * Reports whether the Firestore server is reachable by reading the current user's document from
 * the server only, within a time limit.
 */
package br.com.jalvolor.flit.core.utils

import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.extension.awaitSucess
import br.com.jalvolor.flit.core.firebase.FirebaseCollection

import com.google.firebase.firestore.Source

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class FirestoreUtils {

    companion object {
        private const val TIMEOUT_10_SECONDS = 10000L

        @JvmStatic
        suspend fun isOnline(timeOutMillis: Long = TIMEOUT_10_SECONDS): Boolean {
            // On timeout withTimeoutOrNull yields null and the elvis turns it into false, so with
            // the default 10000 ms a slow server counts as offline.
            return withTimeoutOrNull(timeOutMillis) {
                // Callers with no authenticated user skip the read and get true.
                if (!UsuarioContext.autenticado()) {
                    true
                } else withContext(Dispatchers.IO) {
                    FirebaseCollection.usuarios()
                        .document(UsuarioContext.reference().id)
                        .get(Source.SERVER)
                        .awaitSucess()
                }
            } ?: false
        }

    }
}
