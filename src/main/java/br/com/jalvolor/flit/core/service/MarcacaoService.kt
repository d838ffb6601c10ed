/*
 * Reads and writes the current user's "marcacoes" Firestore documents, filtered by the user
 * reference from UsuarioContext and ordered or bounded by "datahora". The "today" queries use
 * newDateTime().minTime() as their lower bound. Every method except isSincronized moves to
 * Dispatchers.IO. save issues a write without waiting for it, then checks the local cache.
 * Failures are logged and sent to Crashlytics on the main dispatcher through the caller's scope.
 */
package br.com.jalvolor.flit.core.service

import android.app.Activity
import android.util.Log
import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.extension.await
import br.com.jalvolor.flit.core.extension.awaitByCacheFirst
import br.com.jalvolor.flit.core.extension.awaitSafe
import br.com.jalvolor.flit.core.extension.firstSafe
import br.com.jalvolor.flit.core.extension.isSavedInServer
import br.com.jalvolor.flit.core.extension.minTime
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.firebase.converter.MarcacaoConverter
import br.com.jalvolor.flit.core.model.Marcacao
import br.com.jalvolor.flit.core.utils.maxTime
import br.com.jalvolor.flit.core.utils.minTime
import br.com.jalvolor.flit.core.utils.newDateTime
import com.crashlytics.android.Crashlytics
import com.firebase.ui.firestore.FirestoreRecyclerOptions
import com.firebase.ui.firestore.SnapshotParser
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.Source
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.LocalDate

class MarcacaoService {


    companion object {
        val TAG = MarcacaoService::class.java.simpleName
    }

    /**
     * Returns the query without running it, in ascending order. getMarcacoesDiaOptions feeds it to
     * the recycler options.
     */
    suspend fun getQueryMarcacoesDia() = withContext(Dispatchers.IO) {
        FirebaseCollection.marcacoes()
            .whereEqualTo("usuario_ref", UsuarioContext.reference())
            .whereGreaterThanOrEqualTo("datahora", newDateTime().minTime().toDate())
            .orderBy("datahora", Query.Direction.ASCENDING)
    }

    /**
     * Each snapshot the adapter receives is turned into a Marcacao by a new MarcacaoConverter.
     */
    suspend fun getMarcacoesDiaOptions(): FirestoreRecyclerOptions<Marcacao> {
        return getQueryMarcacoesDia().let { query ->
            FirestoreRecyclerOptions.Builder<Marcacao>()
                .setQuery(query, SnapshotParser { MarcacaoConverter().of(it) })
                .build()
        }

    }

    /**
     * The set call is not awaited. The returned Boolean only tells whether get(Source.CACHE) then
     * finds the document, so it says nothing about the write reaching the server.
     */
    suspend fun save(marcacao: Marcacao, scope: CoroutineScope, activity: Activity) = withContext(Dispatchers.IO) {
        val reference = FirebaseCollection.marcacoes().document(marcacao.id)

            FirebaseCollection.marcacoes().document(marcacao.id)
                .set(MarcacaoConverter().toMap(marcacao, activity))
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // The completion listener runs outside this coroutine, so logging is
                        // launched in the caller's scope on Main.
                        scope.launch(Dispatchers.Main) {
                            Log.e(MarcacaoService.TAG, "Falha ao savar ponto")
                            Crashlytics.logException(Exception("Falha ao savar ponto", task.exception))
                        }
                    }
                }

        try {
            // A null snapshot from awaitSafe counts as not found and yields false.
            reference.get(Source.CACHE).awaitSafe()?.exists() ?: false
        } catch (e: Exception) {
            scope.launch(Dispatchers.Main) {
                Log.e(MarcacaoService.TAG, "Falha ao savar ponto")
                Crashlytics.logException(Exception("Falha ao savar ponto", e))
            }
            // Any failure of the cache read is logged and ends the block with false.
            return@withContext false

        }

    }

    /**
     * Fetches the latest of today's entries, cache first, using this withContext scope. An empty
     * result gives null, and so does any exception, because it is caught.
     */
    suspend fun getUltimaMarcacaoEmCache() = withContext(Dispatchers.IO) {
        try {
            FirebaseCollection.marcacoes()
                .whereEqualTo("usuario_ref", UsuarioContext.reference())
                .whereGreaterThanOrEqualTo("datahora", newDateTime().minTime().toDate())
                .orderBy("datahora", Query.Direction.DESCENDING)
                .limit(1)
                .awaitByCacheFirst(this)?.firstSafe()?.let { documentSnapshot -> MarcacaoConverter().of(documentSnapshot) }
        } catch (e: java.lang.Exception) {
            null
        }
    }



    /**
     * Builds the newest-entry query with no date filter and does not run it.
     */
    suspend fun getUltimaMarcacaoDocument() = withContext(Dispatchers.IO) {
        FirebaseCollection.marcacoes()
            .whereEqualTo("usuario_ref", UsuarioContext.reference())
            .orderBy("datahora", Query.Direction.DESCENDING)
            .limit(1)
    }


    /**
     * Unlike the methods above, this uses get() with no Source argument and no date bound, so it
     * can return an entry from an earlier day.
     */
    suspend fun getUltimaMarcacao() = withContext(Dispatchers.IO) {
        FirebaseCollection.marcacoes()
            .whereEqualTo("usuario_ref", UsuarioContext.reference())
            .orderBy("datahora", Query.Direction.DESCENDING)
            .limit(1)
            .get().await()?.firstSafe { documentSnapshot -> MarcacaoConverter().of(documentSnapshot) }
    }


    /**
     * Has the same filters as getUltimaMarcacaoEmCache, but uses the caller's scope and has no
     * try/catch, so exceptions reach the caller. An empty document list gives null.
     */
    suspend fun getUltimaMarcacaoHoje(scope: CoroutineScope) = withContext(Dispatchers.IO) {
           FirebaseCollection.marcacoes()
                .whereEqualTo("usuario_ref", UsuarioContext.reference())
                .whereGreaterThanOrEqualTo("datahora", newDateTime().minTime().toDate())
                .orderBy("datahora", Query.Direction.DESCENDING)
                .limit(1)
                .awaitByCacheFirst(scope)?.documents?.let { if (it.isNotEmpty()) MarcacaoConverter().of(it.first()) else null}

    }

    /**
     * The range runs from dataInicial at minTime() to dataFinal at maxTime(), and the upper bound
     * is exclusive (whereLessThan). Passing the same date for both covers that single day. If
     * await returns null, after calling onFail on failure, the result is an empty list.
     */
    suspend fun getPorPeriodo(dataInicial: LocalDate, dataFinal: LocalDate, onFail: (Exception?) -> Unit) = withContext(Dispatchers.IO) {
        val initialDate = dataInicial.toLocalDateTime(minTime()).toDate()
        val endDate = dataFinal.toLocalDateTime(maxTime()).toDate()

        FirebaseCollection.marcacoes()
            .whereEqualTo("usuario_ref", UsuarioContext.reference())
            .whereGreaterThanOrEqualTo("datahora", initialDate)
            .whereLessThan("datahora", endDate)
            .get()
            .await(onFail)?.mapNotNull { MarcacaoConverter().of(it) }
            ?: listOf()

    }


    /**
     * Runs on the caller's dispatcher and reads only from the server. A null result counts as not
     * synchronized.
     */
    suspend fun isSincronized(id: String) = FirebaseCollection
        .marcacoes()
        .document(id)
        .get(Source.SERVER)
        .await()?.isSavedInServer() ?: false

}
