/*
 * Turns a latitude and longitude into the first matching postal address, using the platform
 * Geocoder with a Brazilian Portuguese locale, wrapped in a performance trace with a one-second
 * limit.
 */
package br.com.jalvolor.flit.core.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.util.Log
import br.com.jalvolor.flit.core.function.asyncPerformanceTimeOut
import br.com.jalvolor.flit.core.model.SimpleLocation
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddressLocation(context: Context) {

  private val locateBrasil: Locale = Locale("pt", "BR")
  private val tag = AddressLocation::class.java.simpleName
  private val geocoder: Geocoder = Geocoder(context, locateBrasil)

  /**
   * Returns null when the geocoder finds nothing, throws IOException, or the one-second limit from
   * asyncPerformanceTimeOut passes.
   */
  suspend fun getByLocaltion(location: SimpleLocation): Address? = asyncPerformanceTimeOut(1000, "AddressLocation.GetByLocaltion") {
    return@asyncPerformanceTimeOut try {
      Log.d(tag, "Address: $location")
      // Only one result is requested, so index 0 is the only candidate.
      val addresses = withContext(Dispatchers.IO) { geocoder.getFromLocation(location.latitude, location.longitude, 1) }
      if (addresses.isNullOrEmpty()) null else addresses[0]
    } catch (ioException: IOException) {
      Log.e(tag, "Falha ao tentar pegar o endereço da localização", ioException)
      null
    }
  }

}
