// Stand-in for the references and queries of com.google.firebase:firebase-firestore: the members the
// project calls, evaluated by FirebaseFirestore over its cache of the local backend's documents.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.Timestamp

open class Query internal constructor(
    internal val collection: String,
    private val filters: List<Filter> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Int = Int.MAX_VALUE
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal class Filter(val field: String, val test: (Int) -> Boolean, val value: Any?)

    fun whereEqualTo(field: String, value: Any?) = where(Filter(field, { it == 0 }, value))

    fun whereGreaterThanOrEqualTo(field: String, value: Any) = where(Filter(field, { it >= 0 }, value))

    fun whereLessThan(field: String, value: Any) = where(Filter(field, { it < 0 }, value))

    fun orderBy(field: String, direction: Direction) = Query(collection, filters, orders + (field to direction), max)

    /**
     * No bounds check here: Firestore throws IllegalArgumentException for a limit below one, while
     * in this stub zero gives an empty result and a negative limit fails later, in take.
     */
    fun limit(limit: Long) = Query(collection, filters, orders, limit.toInt())

    fun get() = get(Source.DEFAULT)

    fun get(source: Source): Task<QuerySnapshot> = FirebaseFirestore.getInstance().get(this, source)

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = addSnapshotListener(MetadataChanges.EXCLUDE, listener)

    fun addSnapshotListener(changes: MetadataChanges, listener: EventListener<QuerySnapshot>) =
        FirebaseFirestore.getInstance().listen(null, this, changes) { listener.onEvent(it as QuerySnapshot, null) }

    private fun where(filter: Filter) =
        Query(collection, filters + Filter(filter.field, filter.test, FirebaseFirestore.normalize(filter.value)), orders, max)

    /** Values of different types never match a filter; a document without an ordered field is left out. */
    internal fun select(docs: List<QueryDocumentSnapshot>) = docs.filter { doc ->
        filters.all { filter ->
            val value = lookup(doc.raw!!, filter.field)
            value !== Missing && rank(value) == rank(filter.value) && filter.test(compare(value, filter.value))
        } && orders.all { lookup(doc.raw!!, it.first) !== Missing }
    }.sortedWith(::compare).take(max)

    internal fun compare(a: DocumentSnapshot, b: DocumentSnapshot): Int {
        for ((field, direction) in orders) {
            val c = compare(lookup(a.raw!!, field), lookup(b.raw!!, field))
            if (c != 0) return if (direction == Direction.ASCENDING) c else -c
        }
        val c = a.reference.path.compareTo(b.reference.path)
        return if (orders.lastOrNull()?.second == Direction.DESCENDING) -c else c
    }

    private fun rank(value: Any?) = when (value) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp, is FieldValue -> 3
        is String -> 4
        is DocumentReference -> 5
        is GeoPoint -> 6
        is List<*> -> 7
        else -> 8
    }

    /** Firestore's order of values; a server timestamp still pending sorts after every timestamp. */
    @Suppress("UNCHECKED_CAST")
    private fun compare(a: Any?, b: Any?): Int {
        val byRank = rank(a).compareTo(rank(b))
        return when {
            byRank != 0 -> byRank
            // Double.compareTo puts NaN after every other number, but Firestore orders NaN before
            // all other numbers.
            a is Number -> a.toDouble().compareTo((b as Number).toDouble())
            a is Timestamp && b is Timestamp -> a.compareTo(b)
            a is Boolean || a is String -> (a as Comparable<Any>).compareTo(b!!)
            a is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
            a is GeoPoint -> compareValuesBy(a, b as GeoPoint, { it.latitude }, { it.longitude })
            a is FieldValue || b is FieldValue -> (a is FieldValue).compareTo(b is FieldValue)
            else -> if (a == b) 0 else a.toString().compareTo(b.toString())
        }
    }
}

class CollectionReference internal constructor(path: String) : Query(path) {
    val path: String get() = collection

    fun document(): DocumentReference = document((1..20).map { ID_CHARS.random() }.joinToString(""))

    /**
     * The id is not checked: an empty id or one with slashes is joined as is, whereas Firestore
     * throws IllegalArgumentException unless the result is a document path.
     */
    fun document(id: String) = DocumentReference("$path/$id")

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference("$path/$name")

    fun get() = get(Source.DEFAULT)

    fun get(source: Source): Task<DocumentSnapshot> = FirebaseFirestore.getInstance().get(path, source)

    fun set(data: Map<String, Any?>): Task<Void> = FirebaseFirestore.getInstance().write(path, data, false)

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = FirebaseFirestore.getInstance().write(path, data, options.merge)

    fun delete(): Task<Void> = FirebaseFirestore.getInstance().write(path, null, false)

    fun addSnapshotListener(changes: MetadataChanges, listener: EventListener<DocumentSnapshot>) =
        FirebaseFirestore.getInstance().listen(path, null, changes) { listener.onEvent(it as DocumentSnapshot, null) }

    override fun equals(other: Any?) = other is DocumentReference && other.path == path

    override fun hashCode() = path.hashCode()

    override fun toString() = "DocumentReference($path)"
}
