/*
 * Reports whether Google Play services are usable on this device, for callers to check before
 * relying on them. Any result other than success returns false: a user-resolvable one also shows
 * the library's error dialog over the activity, and any other is only logged.
 */
package br.com.jalvolor.flit.core.utils

import android.app.Activity
import android.util.Log

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

abstract class AppDevice {
    companion object {
        /**
         * Request code handed to the error dialog for its resolution flow.
         */
        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000
        const val TAG = "AppDevice"

        fun checkPlayServices(activity: Activity): Boolean {
            val googleApiAvailability = GoogleApiAvailability.getInstance()
            val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activity)
            if (resultCode != ConnectionResult.SUCCESS) {
                if (googleApiAvailability.isUserResolvableError(resultCode)) {
                    googleApiAvailability
                        .getErrorDialog(
                            activity,
                            resultCode, PLAY_SERVICES_RESOLUTION_REQUEST
                        )
                        .show()
                } else {
                    Log.e(TAG, "This device is not supported.")
                }
                return false
            }
            return true
        }
    }
}
