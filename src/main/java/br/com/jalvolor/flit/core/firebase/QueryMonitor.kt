/*
 * Keeps a list of parsed items in step with a Firestore query, and listens only while the bound
 * lifecycle is started. The constructor registers the monitor as a lifecycle observer. ON_START
 * clears the list and attaches a snapshot listener, ON_STOP removes that listener, and ON_DESTROY
 * unregisters the observer. Each snapshot's document changes are applied to the list by index, and
 * each one is reported through notifyOnChildChanged. onDataChanged then fires once per snapshot.
 * Errors go to onError and leave the list as it was.
 */
package br.com.jalvolor.flit.core.firebase

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.firebase.ui.common.ChangeEventType
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

class QueryMonitor<T> : LifecycleObserver, EventListener<QuerySnapshot> {

    private val lifecycle: Lifecycle
    private val query: Query
    private var listener: ListenerRegistration? = null
    /**
     * Parsed items in query order. Positions match Firestore's newIndex and oldIndex, so changes
     * must be applied in the order the snapshot lists them.
     */
    private val snapshots = mutableListOf<T>()

    val onError: (exception: Exception) -> Unit
    val onDataChanged: () -> Unit
    val onParse: (snapshot: DocumentSnapshot) -> T
    /**
     * Does nothing by default. Assign it to receive per-item events with their positions, where -1
     * marks the side that does not exist (oldIndex for ADDED, newIndex for REMOVED).
     */
    var notifyOnChildChanged: (type: ChangeEventType, snapshot: QueryDocumentSnapshot, newIndex: Int, oldIndex: Int) -> Unit =
        { _, _, _, _ -> }

    val count: Int
        get() = snapshots.count()
    val documents: List<T>
        get() = snapshots.toList()

    constructor(
        lifecycle: Lifecycle,
        query: Query,
        onError: (exception: Exception) -> Unit,
        onDataChanged: () -> Unit,
        onParse: (snapshot: DocumentSnapshot) -> T
    ) {
        this.lifecycle = lifecycle
        this.query = query

        this.onError = onError
        this.onDataChanged = onDataChanged
        this.onParse = onParse

        this.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onStart() {
        Log.d("QueryMonitor", "onStart")
        // The new listener's first snapshot adds every document again.
        snapshots.clear()
        // With MetadataChanges.INCLUDE, snapshots also arrive when only metadata changes. Those
        // snapshots have no document changes, so they take the full-rebuild branch in onEvent.
        listener = query.addSnapshotListener(MetadataChanges.INCLUDE, this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onStop() {
        Log.d("QueryMonitor", "onStop")
        // The registration field is not cleared here; the next ON_START replaces it.
        listener?.remove()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        Log.d("QueryMonitor", "onDestroy")
        lifecycle.removeObserver(this)
    }

    override fun onEvent(snapshot: QuerySnapshot?, exception: FirebaseFirestoreException?) {
        if (exception != null) {
            onError(exception)
            return
        }
        // A null snapshot with no exception is ignored, and onDataChanged is not called.
        snapshot ?: return

        for (change: DocumentChange in snapshot.documentChanges) {
            when (change.type) {
                DocumentChange.Type.ADDED -> onDocumentAdded(change)
                DocumentChange.Type.MODIFIED -> onDocumentModified(change)
                DocumentChange.Type.REMOVED -> onDocumentRemoved(change)
            }
        }

        // With no document changes, the list is rebuilt from the full result set so it matches
        // snapshot.documents exactly.
        if (snapshot.documentChanges.isEmpty()) {
            snapshots.clear()
            snapshot.documents.forEachIndexed { i, document ->
                snapshots.add(i, onParse(document))
            }
        }

        onDataChanged()
    }

    private fun onDocumentAdded(change: DocumentChange) {
        val snap = change.document
        snapshots.add(change.newIndex, onParse(snap))
        notifyOnChildChanged(ChangeEventType.ADDED, snap, change.newIndex, -1)
    }

    private fun onDocumentRemoved(change: DocumentChange) {
        // oldIndex refers to the list after the earlier changes of the same snapshot have already
        // been applied.
        snapshots.removeAt(change.oldIndex)
        val snap = change.document
        notifyOnChildChanged(ChangeEventType.REMOVED, snap, -1, change.oldIndex)
    }

    private fun onDocumentModified(change: DocumentChange) {
        val snap = change.document
        if (change.oldIndex == change.newIndex) {
            // Document changed in place, replace the cached item
            snapshots[change.newIndex] = onParse(snap)
            notifyOnChildChanged(ChangeEventType.CHANGED, snap, change.newIndex, change.newIndex)
        } else {
            // Document changed and order changed, remove the cached
            // snapshot and insert the new one
            snapshots.removeAt(change.oldIndex)
            snapshots.add(change.newIndex, onParse(snap))

            // Document moved and changed, fire both events
            notifyOnChildChanged(ChangeEventType.MOVED, snap, change.newIndex, change.oldIndex)
            notifyOnChildChanged(ChangeEventType.CHANGED, snap, change.newIndex, change.newIndex)
        }
    }
}
