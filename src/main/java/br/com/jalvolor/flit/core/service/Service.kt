/*
 * Base class for services that load one document by id from the collection a subclass gives and
 * turn it into T with the converter class the subclass names. getById returns null for an empty id
 * or for a snapshot that fails isValid.
 */
package br.com.jalvolor.flit.core.service

import br.com.jalvolor.flit.core.extension.await
import br.com.jalvolor.flit.core.extension.awaitByCacheFirst
import br.com.jalvolor.flit.core.extension.convert
import br.com.jalvolor.flit.core.firebase.DocumentConverter
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Source
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class Service<T> {

    abstract val nameService: String
    abstract val converter: Class<out DocumentConverter<T, DocumentSnapshot>>

    abstract suspend fun getCollection(): CollectionReference
    abstract fun isValid(document: DocumentSnapshot?): Boolean

    open suspend fun getById(id: String, source: Source = Source.DEFAULT): T? {
        return withContext(Dispatchers.IO) {

            if (id.isEmpty()) {
                return@withContext null
            }

            // Source.CACHE goes through awaitByCacheFirst; any other source does a plain get.
            val snapshot = when {
                source != Source.CACHE -> getCollection().document(id).get().await()
                else -> getCollection().document(id).awaitByCacheFirst(this)
            }

            // isValid runs before the null check, so subclasses must handle a null snapshot.
            return@withContext if (isValid(snapshot) && snapshot != null) {
                snapshot.convert(converter)
            } else {
                null
            }
        }
    }
}
