/*
 * Reports airplane-mode changes: ReceiverFlat registers it for the airplane-mode action, and each
 * matching broadcast re-reads the setting and passes it to onChanged.
 */
package br.com.jalvolor.flit.core.receiver

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.util.Log

class AirPlaneReceiver(context: Context, val onChanged: (status: Boolean) -> Unit) : ReceiverFlat(context) {

    override val intentFilter: IntentFilter = IntentFilter(INTENT_AIRPLANE)

    // Modo avião alterado
    override fun received(intent: Intent) {
        // The state is read from settings rather than from the intent, and a missing value
        // defaults to 0, which counts as off.
        val actived: Boolean = (Settings.System.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1)
        Log.i( "AirPlaneReceiver", "Actived: $actived" )
        onChanged.invoke(actived)
    }

    // Companion
    companion object {
        private const val INTENT_AIRPLANE = "android.intent.action.AIRPLANE_MODE"
    }
}
