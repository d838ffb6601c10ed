/*
 * Binds Empresa to the empresas collection for the generic Service base, supplying its converter
 * class, a name taken from the class, and a validity check that delegates to the DocumentSnapshot
 * isValid extension.
 */
package br.com.jalvolor.flit.core.service

import br.com.jalvolor.flit.core.extension.isValid
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.firebase.converter.EmpresaConverter
import br.com.jalvolor.flit.core.model.Empresa

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot

class EmpresaService : Service<Empresa>() {
    override val converter: Class<EmpresaConverter> = EmpresaConverter::class.java

    override val nameService: String = EmpresaService::class.java.simpleName

    override suspend fun getCollection(): CollectionReference {
        return FirebaseCollection.empresas()
    }

    override fun isValid(document: DocumentSnapshot?): Boolean = document.isValid()

}
