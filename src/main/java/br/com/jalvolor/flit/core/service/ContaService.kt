/*
 * Binds the generic Service base to Conta records, supplying the "contas" collection, the
 * converter class, a name taken from the class and the snapshot validity rule.
 */
package br.com.jalvolor.flit.core.service

import br.com.jalvolor.flit.core.extension.isValid
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.firebase.converter.ContaConverter
import br.com.jalvolor.flit.core.model.Conta

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot

class ContaService : Service<Conta>() {
    override suspend fun getCollection(): CollectionReference = FirebaseCollection.contas()

    override val converter: Class<ContaConverter> = ContaConverter::class.java

    override val nameService: String = ContaService::class.java.simpleName

    /**
     * The snapshot may be null, and the isValid extension decides how a missing document is
     * treated.
     */
    override fun isValid(document: DocumentSnapshot?): Boolean = document.isValid()
}
