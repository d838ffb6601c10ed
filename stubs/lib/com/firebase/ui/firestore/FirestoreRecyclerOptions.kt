// Stand-in for com.firebaseui:firebase-ui-firestore (served, but its POM imports a firebase-bom that no
// registry here has, so Maven cannot read it): the members the project calls.
package com.firebase.ui.firestore

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query

fun interface SnapshotParser<T> {
    fun parseSnapshot(snapshot: DocumentSnapshot): T
}

class FirestoreRecyclerOptions<T> private constructor(internal val query: Query, internal val parser: SnapshotParser<T>) {
    class Builder<T> {
        private var query: Query? = null
        private var parser: SnapshotParser<T>? = null

        fun setQuery(query: Query, parser: SnapshotParser<T>) = apply {
            this.query = query
            this.parser = parser
        }

        fun build() = FirestoreRecyclerOptions(query!!, parser!!)
    }
}
