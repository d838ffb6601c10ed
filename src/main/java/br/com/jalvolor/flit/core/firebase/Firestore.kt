/*
 * Generates a new Firestore document id on the client from an unsaved reference in a fixed
 * collection, without writing anything.
 */
package br.com.jalvolor.flit.core.firebase

import com.google.firebase.firestore.FirebaseFirestore

class Firestore {
    companion object {
        private const val COLLECTION_DEFAULT = "default_collection"

        @JvmStatic
        fun newId(): String {
            return FirebaseFirestore.getInstance().collection(COLLECTION_DEFAULT).document().id
        }
    }
}
