// Host stand-in (Robolectric shadow) for the road to public NTP hosts, which no run may take: TrueTime
// asks the host named by the system property flit.ntp.host instead of the app's; with none set,
// initialize() fails at once, as with no network, and the app keeps the device clock.
package br.com.jalvolor.flit.host

import com.instacart.library.truetime.TrueTime
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(value = TrueTime::class, isInAndroidSdk = false)
class ShadowTrueTime {

    @RealObject
    private lateinit var trueTime: TrueTime

    @Implementation
    fun withNtpHost(host: String): TrueTime {
        ReflectionHelpers.setField(trueTime, "ntpHost", System.getProperty(HOST_PROPERTY))
        return trueTime
    }

    companion object {
        const val HOST_PROPERTY = "flit.ntp.host"
    }
}
