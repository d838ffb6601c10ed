/*
 * Keeps a Firestore record of this device in the user's device collection and rewrites it when the
 * stored app code differs from the running app's. check runs on the IO dispatcher, looks the
 * record up by device id and calls update when none matches or its app_info code mismatches.
 * update reuses or creates the document id held in DevicePreference, then merges device and app
 * info fields. Both return early when no user is authenticated.
 */
package br.com.jalvolor.flit.core.service

import android.app.Activity
import android.util.Log

import br.com.jalvolor.flit.core.AppConf
import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.extension.awaitSucess
import br.com.jalvolor.flit.core.extension.await
import br.com.jalvolor.flit.core.extension.firstSafe
import br.com.jalvolor.flit.core.extension.getMapSafe
import br.com.jalvolor.flit.core.firebase.Firestore
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.firebase.converter.AppInfoConverter
import br.com.jalvolor.flit.core.firebase.converter.DispositivoConverter
import br.com.jalvolor.flit.core.preference.DevicePreference
import br.com.jalvolor.flit.core.utils.DispositivoUtils

import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DispositivoService(val activity: Activity) {

    private val preference: DevicePreference = DevicePreference(activity)

    /**
     * Wrapped in a suspend lambda so the collection reference is fetched on each use rather than
     * once at construction.
     */
    private val collection = suspend { FirebaseCollection.dispositivosUsuario() }

    private suspend fun getById(): QuerySnapshot? {
        return collection().whereEqualTo(DispositivoConverter.FIELD_DEVICE_ID, DispositivoUtils.getDeviceId(activity)).get().await()
    }

    suspend fun check(): Unit = withContext(Dispatchers.IO) {
        if(!UsuarioContext.autenticado()) return@withContext

        val col = collection()

        Log.d("checkDevice", "ID: ${preference.id} - DeviceId: ${preference.deviceId}")
        Log.d("checkDevice", "Collection device: ${col.path}")
        getById()?.firstSafe()?.apply {

            // A missing app_info map or a non-numeric code falls back to 0, so such a record is
            // rewritten unless the running code is also 0.
            val code: Number = getMapSafe<String, Any>(APP_INFO)[AppInfoConverter.FIELD_CODE] as? Number ?: 0

            if (code.toInt() != AppConf.data.code) {
                update()
            }
        } ?: run {
            update()
        }
    }

    suspend fun update() {

        if(!UsuarioContext.autenticado()) return

        Log.d("checkDevice", "Update...")

        // Reusing the saved id keeps every update on one document; the id is stored before the
        // write.
        val id = if (preference.id.isNotEmpty()) preference.id else Firestore.newId()
        preference.id = id
        preference.appCode = AppConf.data.code

        val map = DispositivoConverter().toMap(activity).toMutableMap().apply {
            put(APP_INFO, AppInfoConverter().toMap())
        }

        // Merge keeps any existing fields that the map does not carry.
        collection().document(id).set(map, SetOptions.merge()).awaitSucess()
    }


    companion object {
        private const val APP_INFO = "app_info"
    }
}
