/*
 * Compares the id in the user's newest device record with this device's id. start stores the local
 * id, then builds a QueryMonitor on the main thread and passes it onDataChange, which reads the
 * monitor's first document. A mismatch calls onDesconectar and a match calls onStartValid, each
 * guarded by a flag.
 */
package br.com.jalvolor.flitbox.service

import android.content.Context
import android.util.Log

import androidx.lifecycle.Lifecycle

import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.firebase.QueryMonitor
import br.com.jalvolor.flit.core.utils.DispositivoUtils

import com.crashlytics.android.Crashlytics
import com.google.firebase.firestore.Query

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ControleAcessoDispositivo(
    private val context: Context,
    private val lifecycle: Lifecycle,
    private val onDesconectar: () -> Unit,
    private val onStartValid: () -> Unit
) {

    private var deviceId = ""
    private var queryMonitor: QueryMonitor<Map<String, Any>>? = null
    private var connected = true
    private var isValidChange = false


    /**
     * No document gives an empty map, and a missing or non-String device_id gives an empty string.
     */
    private val onDataChange: () -> Unit = {
        val data = queryMonitor?.documents?.firstOrNull() ?: mapOf()
        val device_id = data["device_id"] as? String ?: ""

        Log.i("checkDevice", "DeviceInfo: $data")
        if (device_id.length > 0 && deviceId.length > 0) {
            // connected stops repeat disconnects until start sets it true again.
            if (device_id != deviceId && connected) {
                connected = false
                onDesconectar()
                Log.e("checkDevice", "Disconect....")
            } else if (device_id == deviceId && !isValidChange) {
                // isValidChange is never reset, so onStartValid runs at most once per instance.
                isValidChange = true
                onStartValid()
            }
        } else {
            Crashlytics.log("ControleAcessoDispositivo_Empty_IDs")
        }


    }


    suspend fun start() = withContext(Dispatchers.IO) {
        connected = true
        // connected is reset before this return, so a repeat call allows another disconnect
        // without building a second monitor.
        if (queryMonitor != null) return@withContext

        deviceId =  DispositivoUtils.getDeviceId(context)

        val query = FirebaseCollection.dispositivosUsuario()
            .orderBy("date", Query.Direction.DESCENDING)
            .limit(1)

        // The lifecycle only takes observers on the main thread
        withContext(Dispatchers.Main) { queryMonitor = QueryMonitor(lifecycle, query, {}, onDataChange, { it.data?.toMap() ?: mapOf() }) }


    }

}
