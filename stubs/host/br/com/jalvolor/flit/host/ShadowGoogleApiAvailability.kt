// Host stand-in (Robolectric shadow) for Google Play services on the device: Robolectric's device has
// no Play services app, so the availability check of play-services-base reports SUCCESS here.
package br.com.jalvolor.flit.host

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = GoogleApiAvailability::class, isInAndroidSdk = false)
class ShadowGoogleApiAvailability {

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}
