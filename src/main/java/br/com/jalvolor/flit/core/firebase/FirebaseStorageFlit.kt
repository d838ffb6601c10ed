/*
 * Builds Firebase Storage references that mirror the Firestore layout, reusing its collection
 * names as folder segments.
 */
package br.com.jalvolor.flit.core.firebase

import br.com.jalvolor.flit.core.model.Usuario
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

class FirebaseStorageFlit {

    companion object {
        const val FOTO = "foto"
        const val AUDIO = "audio"

        /**
         * For id "x" this gives contas/{contaId}/usuarios/{usuario.id}/marcacoes/x.jpg, taking the
         * IDs from the passed Usuario instead of from UsuarioContext.
         */
        fun getImagePath(id: String, usuario: Usuario): StorageReference {
            return FirebaseStorage.getInstance().reference
                    .child(FirebaseCollection.COLLECTION_CONTAS)
                    .child(usuario.contaId)
                    .child(FirebaseCollection.COLLECTION_USUARIOS)
                    .child(usuario.id)
                    .child(FirebaseCollection.COLLECTION_MARCACOES)
                    .child(id + ".jpg")
        }
    }

}
