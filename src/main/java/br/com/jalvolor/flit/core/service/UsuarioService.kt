/*
 * Firestore-backed Service for user documents. It gives the base class the collection, the
 * converter class and the validity check it needs, and adds sign-out and a notification-token
 * write for the signed-in user.
 */
package br.com.jalvolor.flit.core.service

import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.extension.isValid
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.firebase.converter.UsuarioConverter
import br.com.jalvolor.flit.core.model.Usuario

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.SetOptions

/**
 * Usuarios da colecao raiz usuarios, convertidos com UsuarioConverter.
 */
class UsuarioService : Service<Usuario>() {
    override val converter: Class<UsuarioConverter> = UsuarioConverter::class.java

    override val nameService: String = UsuarioService::class.java.simpleName

    override suspend fun getCollection(): CollectionReference = FirebaseCollection.usuarios()

    override fun isValid(document: DocumentSnapshot?): Boolean = document.isValid()

    fun signOut() = UsuarioContext.logout()

    /**
     * Grava o token em token_notificacao.android, onde UsuarioConverter.getToken o le.
     */
    suspend fun alterarTokenNotification(token: String) {
        // The merge option keeps the user's other fields, and other keys inside token_notificacao,
        // while android is replaced. The returned Task is not awaited, so this returns before the
        // server confirms the write.
        UsuarioContext.reference()
            .set(mapOf(UsuarioConverter.FIELD_TOKEN_NOTIFICACAO to mapOf("android" to token)), SetOptions.merge())
    }
}
