/*
 * Adapts UsuarioConverter to a plain function type, turning each Firestore document snapshot into
 * a Usuario or null, using a new converter per call.
 */
package br.com.jalvolor.flit.core.service

import br.com.jalvolor.flit.core.firebase.converter.UsuarioConverter
import br.com.jalvolor.flit.core.model.Usuario

import com.google.firebase.firestore.DocumentSnapshot

internal object UsuarioByCodigoMapper : (DocumentSnapshot) -> Usuario? {

    override fun invoke(documentSnapshot: DocumentSnapshot): Usuario? {
        return UsuarioConverter().of(documentSnapshot)
    }


}
