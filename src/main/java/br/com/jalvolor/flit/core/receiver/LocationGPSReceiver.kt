/*
 * Listens for location mode changes and, on each one, forwards the current GPS state from
 * DispositivoUtils.locationGpsActived to onChanged.
 */
package br.com.jalvolor.flit.core.receiver

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import br.com.jalvolor.flit.core.utils.DispositivoUtils

class LocationGPSReceiver(context: Context, val onChanged: (Boolean) -> Unit) : ReceiverFlat(context) {

    override val intentFilter: IntentFilter = IntentFilter(LocationManager.MODE_CHANGED_ACTION)

    override fun received(intent: Intent) {
        // The intent's contents are ignored, and the GPS state is queried fresh each time.
        onChanged.invoke(DispositivoUtils.locationGpsActived(context))
    }
}
