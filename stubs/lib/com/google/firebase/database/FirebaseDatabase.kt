// Stand-in for com.google.firebase:firebase-database (no registry here serves it): the members the
// project calls, on the tree of flitstubs.FirebaseBackend. Writes show at once in a local copy and
// reach the server when there is a connection; callbacks arrive on the main thread.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import flitstubs.FirebaseBackend
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class FirebaseDatabase private constructor(private val backend: FirebaseBackend) {
    private class Write(val keys: List<String>, val value: Any?) {
        val done = TaskCompletionSource<Void>()
    }

    private class Listener(val keys: List<String>, val listener: ValueEventListener) {
        var delivered = false
        var last: Any? = null
    }

    private val file = File(backend.context.filesDir, "flit-database.json")
    private var persistence = false
    private var tree: Any? = null
    private val pending = ArrayList<Write>()
    private val listeners = ArrayList<Listener>()
    private var online = false

    init {
        if (file.exists()) {
            val json = JSONObject(file.readText())
            tree = FirebaseBackend.decode(json.get("tree"))
            val writes = json.getJSONArray("pending")
            for (i in 0 until writes.length()) writes.getJSONArray(i).run {
                pending += Write(getString(0).split('/').filter(String::isNotEmpty), FirebaseBackend.decode(get(1)))
            }
        }
        backend.onConnectivityChange { synchronized(this) { syncConnectivity(); save() } }
    }

    val reference: DatabaseReference get() = DatabaseReference(this, emptyList())

    /** Keeps the local copy and the unsent writes in the app's files across restarts. */
    fun setPersistenceEnabled(enabled: Boolean) {
        // Can change at any time here, deciding only whether later operations save; the SDK throws
        // a DatabaseException if this comes after the instance is first used.
        persistence = enabled
    }

    internal fun set(keys: List<String>, value: Any?): Task<Void> = op {
        val write = Write(keys, value)
        pending += write
        tree = put(tree, keys, resolve(value, backend.now()))
        notifyListeners()
        if (online) flush()
        write.done.task
    }

    internal fun listen(keys: List<String>, listener: ValueEventListener) = op {
        listeners += Listener(keys, listener)
        notifyListeners()
    }

    internal fun unlisten(listener: ValueEventListener) = op {
        listeners.removeAll { it.listener === listener }
    }

    private fun <T> op(block: () -> T): T = synchronized(this) {
        syncConnectivity()
        block().also { save() }
    }

    private fun syncConnectivity() {
        val now = backend.isOnline()
        if (now == online) return
        online = now
        if (online) {
            flush()
            tree = backend.database()
            notifyListeners()
        }
    }

    private fun flush() {
        pending.forEach { write -> backend.updateDatabase { put(it, write.keys, resolve(write.value, backend.now())) } }
        pending.toList().also { pending.clear() }.forEach { it.done.setResult(null) }
        tree = backend.database()
        notifyListeners()
    }

    private fun notifyListeners() = listeners.forEach { listener ->
        val value = listener.keys.fold(tree) { node, key -> (node as? Map<*, *>)?.get(key) }
        if (!listener.delivered || value != listener.last) {
            listener.delivered = true
            listener.last = value
            FirebaseBackend.post { listener.listener.onDataChange(DataSnapshot(value)) }
        }
    }

    private fun save() {
        if (!persistence) return
        val writes = JSONArray()
        pending.forEach { writes.put(JSONArray().put(it.keys.joinToString("/")).put(FirebaseBackend.encode(it.value))) }
        file.writeText(JSONObject().put("tree", FirebaseBackend.encode(tree)).put("pending", writes).toString())
    }

    companion object {
        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase =
            FirebaseBackend.get().let { it.single("database $url") { FirebaseDatabase(it) } }

        /** A copy of node with value at keys; a null value removes it, and emptied nodes with it. */
        private fun put(node: Any?, keys: List<String>, value: Any?): Any? {
            if (keys.isEmpty()) return value
            val map = LinkedHashMap<String, Any?>()
            (node as? Map<*, *>)?.forEach { (key, v) -> map[key.toString()] = v }
            val child = put(map[keys[0]], keys.drop(1), value)
            if (child == null) map.remove(keys[0]) else map[keys[0]] = child
            return map.ifEmpty { null }
        }

        /**
         * Other values, custom objects included, are stored as given; the SDK's setValue turns
         * such an object into a map of its properties.
         */
        private fun resolve(value: Any?, now: Long): Any? = when (value) {
            ServerValue.TIMESTAMP -> now
            is Map<*, *> -> value.entries.associate { (key, v) -> key.toString() to resolve(v, now) }.ifEmpty { null }
            is Int -> value.toLong()
            else -> value
        }
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, private val keys: List<String>) {
    /**
     * Keys go unchecked here; the SDK throws a DatabaseException for paths containing '.', '#',
     * '$', '[' or ']'.
     */
    fun child(path: String) = DatabaseReference(database, keys + path.split('/').filter(String::isNotEmpty))

    fun setValue(value: Any?): Task<Void> = database.set(keys, value)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener = listener.also { database.listen(keys, it) }

    fun removeEventListener(listener: ValueEventListener) {
        database.unlisten(listener)
    }
}

class DataSnapshot internal constructor(val value: Any?)

/**
 * With no way to make a DatabaseError here, onCancelled is never called; the SDK calls it when
 * security rules refuse a listener.
 */
class DatabaseError private constructor()

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

object ServerValue {
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
