/*
 * Receives system broadcasts and reacts only to the location-providers-changed action. On that
 * action it records whether the GPS and network providers are enabled as an analytics event, then
 * invokes one callback kept in the companion object.
 */
package br.com.jalvolor.flit.core.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import br.com.jalvolor.flit.core.extension.analyticsLog
import br.com.jalvolor.flit.core.extension.bundleOf
import br.com.jalvolor.flit.core.extension.bundleTo
import br.com.jalvolor.flit.core.firebase.AnalyticsFlit

class ProviderChange : BroadcastReceiver() {
    companion object {
        /**
         * One slot shared by every receiver instance; it holds a no-op until register is called.
         */
        private var change: () -> Unit = {}
        /**
         * Replaces any earlier callback, so only the latest registrant is notified.
         */
        fun register(change: () -> Unit) {
            this.change = change
        }

        /**
         * After this call, broadcasts are still logged to analytics but notify nobody.
         */
        fun unregister() {
            this.change = {}
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("ProviderChange", "onReceive")
        if (android.location.LocationManager.PROVIDERS_CHANGED_ACTION == intent.action) {
            val manager =
                context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            Log.i("ProviderChange", "android.location.PROVIDERS_CHANGED")
            context.analyticsLog(AnalyticsFlit.Event.GPS_PROVIDERS_CHANGED, bundleOf(
                AnalyticsFlit.Param.GPS_ENABLED bundleTo manager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER),
                AnalyticsFlit.Param.NETWORK_ENABLED bundleTo manager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)))
            // Runs after analytics logging, and only for the providers-changed action.
            change()
        }
    }
}
