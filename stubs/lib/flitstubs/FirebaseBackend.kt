// Stand-in for the Firebase servers behind the stand-ins in com.google.firebase.* (Firestore, Auth,
// Realtime Database, Storage, Functions). Its state is in the folder named by the system property
// flit.backend.dir (a fresh temporary folder when unset), as plain files:
//   firestore.json {"docs/path": {fields}}; typed values {"$ref": path}, {"$time": epoch ms}, {"$geo": [lat, lng]}
//   auth.json {"uid": {"email": .., "password": .., "displayName": ..}}; database.json the Realtime Database tree
//   storage/<path> the Storage files; an employee's face photo is storage/contas/<contaId>/usuarios/<usuarioId>/face.jpg
package flitstubs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.FirebaseFunctionsException.Code
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.nio.file.Files
import java.util.Date
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList

@Suppress("UNCHECKED_CAST")
class FirebaseBackend private constructor(private val app: FirebaseApp) {
    val context: Context = app.applicationContext
    private val dir = File(System.getProperty("flit.backend.dir")
        ?: Files.createTempDirectory("flit-backend").toString()).apply { mkdirs() }
    private val docs = TreeMap(read("firestore.json") as Map<String, Map<String, Any?>>? ?: emptyMap())
    private val accounts = (read("auth.json") as Map<String, Map<String, Any?>>? ?: emptyMap())
        .mapValuesTo(HashMap()) { it.value.toMutableMap() }
    private var database: Any? = read("database.json")
    private val instances = HashMap<Any, Any>()
    private val connectivityListeners = CopyOnWriteArrayList<() -> Unit>()
    private val changeListeners = CopyOnWriteArrayList<() -> Unit>()

    init {
        // The clients also compare isOnline() with what they last saw on each operation.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = connectivityListeners.forEach { it() }
        }
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(receiver, filter)
    }

    @Suppress("DEPRECATION")
    fun isOnline() = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        .activeNetworkInfo?.isConnected == true

    fun onConnectivityChange(listener: () -> Unit) {
        connectivityListeners += listener
    }

    /** Like the real server, a committed document change is pushed to the listening clients. */
    fun onServerChange(listener: () -> Unit) {
        changeListeners += listener
    }

    fun now() = System.currentTimeMillis()

    /** One client object per key for this FirebaseApp. */
    fun <T : Any> single(key: Any, create: () -> T): T = synchronized(instances) { instances.getOrPut(key, create) as T }

    @Synchronized
    fun doc(path: String) = docs[path]

    @Synchronized
    fun collection(path: String) = docs.filterKeys { it.substringBeforeLast('/') == path }

    @Synchronized
    fun commit(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        change(docs[path])?.let { docs[path] = it } ?: docs.remove(path)
        write("firestore.json", docs)
        post { changeListeners.forEach { it() } }
    }

    @Synchronized
    fun database() = database

    @Synchronized
    fun updateDatabase(change: (Any?) -> Any?) {
        database = change(database)
        write("database.json", database)
    }

    @Synchronized
    fun account(email: String) = accounts.entries.find { (it.value["email"] as? String).equals(email, true) }

    @Synchronized
    fun recordPasswordReset(uid: String) {
        accounts.getValue(uid)["passwordResetAt"] = now()
        write("auth.json", accounts)
    }

    fun storageFile(path: String) = File(dir, "storage/$path")

    /** The callables the app calls. */
    fun call(name: String, data: Any?): Any {
        val args = data as? Map<*, *> ?: emptyMap<Any, Any>()
        return when (name) {
            "consultarTerminal" -> consultarTerminal(digits(args["cnpj"]), args["pin"]?.toString())
            "rf_pesquisar" -> pesquisar(args["contaId"].toString(), Base64.decode(args["foto"].toString(), Base64.DEFAULT))
            else -> throw FirebaseFunctionsException("Function $name not found", Code.NOT_FOUND, null)
        }
    }

    // A terminal is a dispositivos document with its PIN in "pin"; its conta_ref's "cnpj" holds the CNPJ or CPF.
    @Synchronized
    private fun consultarTerminal(cnpj: String, pin: String?): Any {
        val terminal = collection("dispositivos").entries.find { (_, terminal) ->
            cnpj.isNotEmpty() && terminal["pin"]?.toString() == pin && terminal["excluido"] != true &&
                digits(docs[(terminal["conta_ref"] as? DocumentReference)?.path]?.get("cnpj")) == cnpj
        } ?: throw FirebaseFunctionsException("Terminal not found", Code.NOT_FOUND, null)
        return mapOf("id" to terminal.key.substringAfterLast('/'))
    }

    private fun digits(value: Any?) = value?.toString().orEmpty().filter(Char::isDigit)

    private fun pesquisar(contaId: String, foto: ByteArray): Map<String, Any> {
        val usuario = storageFile("contas/$contaId/usuarios").listFiles().orEmpty()
            .find { File(it, "face.jpg").run { isFile && readBytes().contentEquals(foto) } }
            ?: return mapOf("valid" to false)
        // The photos are compared byte for byte, so a match is a full one.
        return mapOf("id" to usuario.name, "valid" to true, "similarity" to 100.0, "confidence" to 100.0)
    }

    private fun read(name: String) =
        File(dir, name).takeIf { it.exists() }?.let { decode(JSONTokener(it.readText()).nextValue()) }

    private fun write(name: String, value: Any?) = File(dir, name).writeText(encode(value).toString())

    companion object {
        private var current: FirebaseBackend? = null

        /** The backend of the current FirebaseApp: a new FirebaseApp (a restart) starts over from the folder. */
        @JvmStatic
        @Synchronized
        fun get(): FirebaseBackend {
            val app = FirebaseApp.getInstance()
            current?.takeIf { it.app === app }?.let { return it }
            // The clients of the previous app no longer react to the connection, as in a process that ended.
            current?.connectivityListeners?.clear()
            current?.changeListeners?.clear()
            return FirebaseBackend(app).also { current = it }
        }

        fun post(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }

        fun encode(value: Any?): Any = when (value) {
            null -> JSONObject.NULL
            is Map<*, *> -> JSONObject().apply { value.forEach { (key, v) -> put(key.toString(), encode(v)) } }
            is List<*> -> JSONArray().apply { value.forEach { put(encode(it)) } }
            is Timestamp -> JSONObject().put("\$time", value.toDate().time)
            is GeoPoint -> JSONObject().put("\$geo", JSONArray().put(value.latitude).put(value.longitude))
            is DocumentReference -> JSONObject().put("\$ref", value.path)
            is FieldValue -> JSONObject().put("\$fv", value.kind).put("by", value.by)
            else -> value
        }

        fun decode(value: Any?): Any? = when (value) {
            null, JSONObject.NULL -> null
            is JSONArray -> (0 until value.length()).map { decode(value.get(it)) }
            is JSONObject -> when {
                value.has("\$time") -> Timestamp(Date(value.getLong("\$time")))
                value.has("\$geo") -> value.getJSONArray("\$geo").let { GeoPoint(it.getDouble(0), it.getDouble(1)) }
                value.has("\$ref") -> DocumentReference(value.getString("\$ref"))
                value.has("\$fv") -> when (value.getString("\$fv")) {
                    "delete" -> FieldValue.delete()
                    "increment" -> FieldValue.increment(value.getLong("by"))
                    else -> FieldValue.serverTimestamp()
                }
                else -> value.keys().asSequence().associateWith { decode(value.get(it)) }
            }
            is Int -> value.toLong()
            else -> value
        }
    }
}
