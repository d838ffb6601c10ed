// Stand-in for the snapshots of com.google.firebase:firebase-firestore: the members the project calls.
// Like the real SDK's default, a server timestamp that is still pending reads as null.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

open class DocumentSnapshot internal constructor(
    internal val reference: DocumentReference,
    internal val raw: Map<String, Any?>?,
    val metadata: SnapshotMetadata
) {
    val id: String get() = reference.id

    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = raw?.let { strip(it) as Map<String, Any> }

    fun exists() = raw != null

    /** A field, or a dotted path into nested maps. */
    fun get(field: String): Any? = raw?.let { strip(lookup(it, field)) }

    /**
     * A field of another type makes these casts throw ClassCastException; the SDK's typed getters
     * throw a RuntimeException naming the field and the expected class.
     */
    fun getString(field: String) = get(field) as String?

    fun getBoolean(field: String) = get(field) as Boolean?

    fun getLong(field: String) = (get(field) as Number?)?.toLong()

    fun getDouble(field: String) = (get(field) as Number?)?.toDouble()

    fun getDate(field: String) = (get(field) as Timestamp?)?.toDate()

    fun getGeoPoint(field: String) = get(field) as GeoPoint?

    fun getDocumentReference(field: String) = get(field) as DocumentReference?

    private fun strip(value: Any?): Any? = when (value) {
        is FieldValue, Missing -> null
        is Map<*, *> -> value.mapValues { strip(it.value) }
        is List<*> -> value.map(::strip)
        else -> value
    }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, raw: Map<String, Any?>, metadata: SnapshotMetadata) :
    DocumentSnapshot(reference, raw, metadata)

data class SnapshotMetadata internal constructor(private val pendingWrites: Boolean, val isFromCache: Boolean) {
    fun hasPendingWrites() = pendingWrites
}

/**
 * Its metadata is internal here, where the SDK's QuerySnapshot exposes it through getMetadata.
 */
class QuerySnapshot internal constructor(
    private val docs: List<QueryDocumentSnapshot>,
    val documentChanges: List<DocumentChange>,
    internal val metadata: SnapshotMetadata
) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = docs

    override fun iterator() = docs.iterator()
}

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot, val oldIndex: Int, val newIndex: Int) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

internal object Missing

internal fun lookup(data: Map<String, Any?>, field: String) = field.split('.').fold<String, Any?>(data) { node, key ->
    if (node is Map<*, *> && node.containsKey(key)) node[key] else Missing
}
