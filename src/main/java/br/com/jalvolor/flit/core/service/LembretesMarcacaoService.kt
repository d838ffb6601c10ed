/*
 * Reads, writes and deletes reminder documents in a Firestore collection, running each call on the
 * IO dispatcher. getAll drops documents that fail isValid, converts the rest and sorts them by
 * dataHora. saveAll writes only reminders flagged as changed, merging their fields into the stored
 * documents.
 */
package br.com.jalvolor.flit.core.service

import br.com.jalvolor.flit.core.extension.asyncResultCheck
import br.com.jalvolor.flit.core.extension.await
import br.com.jalvolor.flit.core.extension.isValid
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.firebase.converter.LembreteMarcacaoConverter
import br.com.jalvolor.flit.core.model.LembreteMarcacao
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LembretesMarcacaoService {

    suspend fun getAll() = withContext(Dispatchers.IO) {
        // If the query's await gives null, the elvis at the end turns it into an empty list.
        FirebaseCollection.lembretesMarcacao()
            .get()
            .await()
            ?.filter { it.isValid() }
            ?.map { LembreteMarcacaoConverter().of(it) }
            ?.sortedBy { it.dataHora }
            ?: emptyList()
    }

    suspend fun saveAll(lembretes: List<LembreteMarcacao>) = withContext(Dispatchers.IO) {
        val ref = FirebaseCollection.lembretesMarcacao()
        lembretes.forEach { lembrete ->
            if (!lembrete.alterado) {
                return@forEach
            }
            val dadosHistorico = LembreteMarcacaoConverter().toMap(lembrete) ?: emptyMap()
            // A null or empty map is skipped, so no write is made with empty data.
            if (dadosHistorico.isEmpty()) {
                return@forEach
            }
            // Merge keeps stored fields that are missing from the map.
            ref.document(lembrete.id)
                .set(dadosHistorico, SetOptions.merge())
                .asyncResultCheck("Salvar/Alterar lembrete")
        }
    }

    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        // An empty id returns without touching Firestore.
        if (id.isEmpty()) {
            return@withContext
        }
        FirebaseCollection.lembretesMarcacao()
            .document(id)
            .delete()
            .asyncResultCheck("Excluir lembrete")
    }
}
