// Stand-in for com.google.firebase:firebase-firestore (no registry here serves it): the members the
// project calls, against the server of flitstubs.FirebaseBackend. A device cache holds the documents
// seen and the writes made offline until the connection returns; callbacks arrive on the main thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import flitstubs.FirebaseBackend
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Date

@Suppress("UNCHECKED_CAST")
class FirebaseFirestore private constructor(private val backend: FirebaseBackend) {

    /**
     * Can be swapped at any time here; the SDK throws IllegalStateException when settings are
     * assigned after the instance has been used.
     */
    var firestoreSettings = FirebaseFirestoreSettings.Builder().build()

    private class Write(val path: String, val data: Map<String, Any?>?, val merge: Boolean) {
        val done = TaskCompletionSource<Void>()
    }

    private val file = File(backend.context.filesDir, "flit-firestore-cache.json")
    private val cache = HashMap<String, Map<String, Any?>?>()
    private val pending = ArrayList<Write>()
    private val listeners = ArrayList<Listener>()
    // Starts offline, so the first operation sends the writes a previous run left pending.
    private var online = false

    init {
        if (file.exists()) {
            val json = JSONObject(file.readText())
            cache.putAll(FirebaseBackend.decode(json.get("docs")) as Map<String, Map<String, Any?>?>)
            val writes = json.getJSONArray("pending")
            for (i in 0 until writes.length()) writes.getJSONObject(i).run {
                pending += Write(getString("path"), FirebaseBackend.decode(get("data")) as Map<String, Any?>?, getBoolean("merge"))
            }
        }
        backend.onConnectivityChange { synchronized(this) { syncConnectivity(); save() } }
        backend.onServerChange { synchronized(this) { if (online) refresh() } }
    }

    /**
     * The path goes unchecked here; the SDK throws IllegalArgumentException unless a collection
     * path has an odd number of segments.
     */
    fun collection(path: String) = CollectionReference(path)

    internal fun write(path: String, data: Map<String, Any?>?, merge: Boolean): Task<Void> = op {
        val write = Write(path, data?.let { normalize(it) as Map<String, Any?> }, merge)
        pending += write
        refresh()
        if (online) flush()
        write.done.task
    }

    internal fun get(path: String, source: Source): Task<DocumentSnapshot> = op {
        val server = source == Source.SERVER || source == Source.DEFAULT && online
        when {
            server && !online -> Tasks.forException(unavailable())
            server -> {
                pull(path, null)
                Tasks.forResult(snapshot(path, false))
            }
            path in cache || pending.any { it.path == path } -> Tasks.forResult(snapshot(path, true))
            else -> Tasks.forException(unavailable())
        }
    }

    internal fun get(query: Query, source: Source): Task<QuerySnapshot> = op {
        val server = source == Source.SERVER || source == Source.DEFAULT && online
        if (server && !online) return@op Tasks.forException(unavailable())
        if (server) pull(null, query)
        Tasks.forResult(querySnapshot(query, null, !server))
    }

    internal fun listen(doc: String?, query: Query?, changes: MetadataChanges, callback: (Any) -> Unit): ListenerRegistration = op {
        Listener(doc, query, changes == MetadataChanges.INCLUDE, callback).also {
            listeners += it
            it.update()
        }
    }

    private inner class Listener(
        val doc: String?,
        val query: Query?,
        val include: Boolean,
        val callback: (Any) -> Unit
    ) : ListenerRegistration {
        private var last: Any? = null
        @Volatile
        private var active = true

        fun update() {
            if (online) pull(doc, query)
            val previous = last
            val next: Any = if (doc != null) snapshot(doc, !online) else querySnapshot(query!!, previous as QuerySnapshot?, !online)
            val changed = previous == null || when (next) {
                is DocumentSnapshot -> (previous as DocumentSnapshot).raw != next.raw
                else -> (next as QuerySnapshot).documentChanges.isNotEmpty()
            }
            if (changed || include && metadataOf(previous) != metadataOf(next)) FirebaseBackend.post { if (active) callback(next) }
            last = next
        }

        override fun remove() {
            active = false
            synchronized(this@FirebaseFirestore) { listeners.remove(this) }
        }
    }

    private fun metadataOf(snapshot: Any?): Any? = when (snapshot) {
        is DocumentSnapshot -> snapshot.metadata
        is QuerySnapshot -> snapshot.map { it.metadata } + snapshot.metadata
        else -> null
    }

    private fun <T> op(block: () -> T): T = synchronized(this) {
        syncConnectivity()
        block().also { save() }
    }

    private fun syncConnectivity() {
        val now = backend.isOnline()
        if (now == online) return
        online = now
        if (online) flush()
        refresh()
    }

    private fun refresh() = listeners.toList().forEach { it.update() }

    /** Sends the pending writes to the server, which resolves server timestamps and increments. */
    private fun flush() {
        if (pending.isEmpty()) return
        for (write in pending) {
            backend.commit(write.path) { applyWrite(it, write, backend.now()) }
            cache[write.path] = backend.doc(write.path)
        }
        pending.toList().also { pending.clear() }.forEach { it.done.setResult(null) }
        refresh()
    }

    private fun pull(doc: String?, query: Query?) {
        if (doc != null) cache[doc] = backend.doc(doc)
        if (query != null) {
            cache.keys.removeAll { it.substringBeforeLast('/') == query.collection }
            cache.putAll(backend.collection(query.collection))
        }
    }

    /** The cached document with the pending writes applied; their server timestamps stay unresolved. */
    private fun local(path: String) = pending.filter { it.path == path }.fold(cache[path]) { data, write -> applyWrite(data, write, null) }

    private fun metadata(path: String, fromCache: Boolean) = SnapshotMetadata(pending.any { it.path == path }, fromCache)

    private fun snapshot(path: String, fromCache: Boolean) =
        DocumentSnapshot(DocumentReference(path), local(path), metadata(path, fromCache))

    private fun querySnapshot(query: Query, previous: QuerySnapshot?, fromCache: Boolean): QuerySnapshot {
        val docs = (cache.keys + pending.map { it.path })
            .filter { it.substringBeforeLast('/') == query.collection }
            .mapNotNull { path -> local(path)?.let { QueryDocumentSnapshot(DocumentReference(path), it, metadata(path, fromCache)) } }
            .let(query::select)
        val old = previous?.toList().orEmpty()
        return QuerySnapshot(docs, changes(query, old, docs), SnapshotMetadata(docs.any { it.metadata.hasPendingWrites() }, fromCache))
    }

    /** Removals, then additions, then modifications; each index is taken as the list stands after the changes before it. */
    private fun changes(query: Query, old: List<QueryDocumentSnapshot>, new: List<QueryDocumentSnapshot>): List<DocumentChange> {
        val tracker = old.toMutableList()
        val before = old.associateBy { it.id }
        val after = new.associateBy { it.id }
        val changes = ArrayList<DocumentChange>()
        fun change(type: DocumentChange.Type, doc: QueryDocumentSnapshot) {
            val oldIndex = if (type == DocumentChange.Type.ADDED) -1
            else tracker.indexOfFirst { it.id == doc.id }.also { tracker.removeAt(it) }
            val newIndex = if (type == DocumentChange.Type.REMOVED) -1
            else tracker.count { query.compare(it, doc) < 0 }.also { tracker.add(it, doc) }
            changes += DocumentChange(type, doc, oldIndex, newIndex)
        }
        old.filter { it.id !in after }.forEach { change(DocumentChange.Type.REMOVED, it) }
        new.filter { it.id !in before }.forEach { change(DocumentChange.Type.ADDED, it) }
        new.filter { before[it.id]?.raw?.equals(it.raw) == false }.forEach { change(DocumentChange.Type.MODIFIED, it) }
        return changes
    }

    private fun save() {
        if (!firestoreSettings.persistenceEnabled) return
        val writes = JSONArray()
        pending.forEach { writes.put(JSONObject().put("path", it.path).put("data", FirebaseBackend.encode(it.data)).put("merge", it.merge)) }
        file.writeText(JSONObject().put("docs", FirebaseBackend.encode(cache)).put("pending", writes).toString())
    }

    private fun unavailable() = FirebaseFirestoreException("Failed to get document because the client is offline.",
        FirebaseFirestoreException.Code.UNAVAILABLE)

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseFirestore = FirebaseBackend.get().let { it.single(FirebaseFirestore::class.java) { FirebaseFirestore(it) } }

        /** A write applied to a document; now null (on the device) leaves server timestamps as FieldValue. */
        private fun applyWrite(old: Map<String, Any?>?, write: Write, now: Long?) =
            write.data?.let { merge(if (write.merge) old.orEmpty() else emptyMap(), it, now) }

        private fun merge(old: Map<String, Any?>, data: Map<String, Any?>, now: Long?): Map<String, Any?> {
            val out = LinkedHashMap(old)
            for ((key, value) in data) when {
                // A delete also works in set without merge here, where the SDK throws
                // IllegalArgumentException unless FieldValue.delete() is used in update() or in
                // set() with SetOptions.merge().
                value === FieldValue.delete() -> out.remove(key)
                value === FieldValue.serverTimestamp() -> out[key] = now?.let { Timestamp(Date(it)) } ?: value
                // A Long increment wraps around on overflow here, where Firestore caps integer
                // results between Long.MIN_VALUE and Long.MAX_VALUE.
                value is FieldValue -> out[key] = when (val number = out[key]) {
                    is Long -> number + value.by
                    is Double -> number + value.by
                    else -> value.by
                }
                value is Map<*, *> -> out[key] = merge(out[key] as? Map<String, Any?> ?: emptyMap(), value as Map<String, Any?>, now)
                else -> out[key] = value
            }
            return out
        }

        // Any other class, custom objects included, is refused here; the SDK's set() also takes a
        // plain Java object and converts it into a map of its properties.
        internal fun normalize(value: Any?): Any? = when (value) {
            null, is String, is Boolean, is Long, is Double, is Timestamp, is GeoPoint, is DocumentReference, is FieldValue -> value
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Date -> Timestamp(value)
            is Map<*, *> -> value.entries.associate { (key, v) -> key as String to normalize(v) }
            is List<*> -> value.map(::normalize)
            else -> throw IllegalArgumentException("Invalid data. Unsupported type: ${value.javaClass.name}")
        }
    }
}

class FirebaseFirestoreSettings private constructor(internal val persistenceEnabled: Boolean) {
    class Builder {
        private var persistenceEnabled = true

        fun setPersistenceEnabled(value: Boolean) = apply { persistenceEnabled = value }

        fun build() = FirebaseFirestoreSettings(persistenceEnabled)
    }
}

class FirebaseFirestoreException internal constructor(message: String, val code: Code) : FirebaseException(message) {
    /**
     * Only UNAVAILABLE exists here; the SDK's Code enum holds the full set of status codes, such
     * as NOT_FOUND and PERMISSION_DENIED.
     */
    enum class Code { UNAVAILABLE }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

enum class MetadataChanges { EXCLUDE, INCLUDE }

enum class Source { DEFAULT, SERVER, CACHE }

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        fun merge() = SetOptions(true)
    }
}

class FieldValue private constructor(internal val kind: String, internal val by: Long = 0) {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue("serverTimestamp")
        private val DELETE = FieldValue("delete")

        fun serverTimestamp() = SERVER_TIMESTAMP

        fun delete() = DELETE

        fun increment(l: Long) = FieldValue("increment", l)
    }
}

/**
 * Any coordinates are kept here; the SDK's GeoPoint throws IllegalArgumentException for latitude
 * outside -90..90 or longitude outside -180..180.
 */
data class GeoPoint(val latitude: Double, val longitude: Double)
