/*
 * Filters incoming location fixes against the last accepted one. isValid runs the comparison and
 * replaces lastLocation when the new fix wins. clear resets that state, so the next fix is
 * accepted without comparison.
 */
package br.com.jalvolor.flit.core.location

import android.content.Context
import android.location.Location
import android.util.Log

class LocationAnalize(val context: Context) {

  private var count = 0
  var lastLocation: Location? = null

  companion object {
    val TAG = LocationAnalize::class.java.simpleName
    private const val ONE_MINUTE = 1000 * 60.toLong()
  }

  fun isValid(currentLocation: Location): Boolean {
    Log.i(TAG, "Count: $count - Location: $currentLocation")
    Log.i("LocationManager", "Distancia: ${lastLocation?.distanceTo(currentLocation)}")
    return if (isBetterLocation(currentLocation, lastLocation)) {
      lastLocation = currentLocation
      true
    } else false
  }

  /**
   * A fix more than a minute newer always wins, and one more than a minute older always loses.
   * Within that window, a more accurate fix wins, and a newer fix wins if it is no less accurate.
   * A newer fix also wins if it comes from the same provider and its accuracy is at most 200
   * worse. For example, a fix 30 s newer with accuracy 50 against 20, from the same provider,
   * gives a delta of 30 and is accepted.
   */
  private fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
    if (currentBestLocation == null) {
      return true
    }
    val timeDelta = location.time - currentBestLocation.time
    val isSignificantlyNewer = timeDelta > ONE_MINUTE
    val isSignificantlyOlder = timeDelta < -ONE_MINUTE
    if (isSignificantlyNewer) {
      return true
    } else if (isSignificantlyOlder) {
      return false
    }
    val isNewer = timeDelta > 0
    val accuracyDelta = location.accuracy - currentBestLocation.accuracy
    val isLessAccurate = accuracyDelta > 0
    val isMoreAccurate = accuracyDelta < 0
    val isSignificantlyLessAccurate = accuracyDelta > 200
    val isFromSameProvider = location.provider == currentBestLocation.provider
    return when {
      isMoreAccurate -> true
      isNewer && !isLessAccurate -> true
      isNewer && !isSignificantlyLessAccurate && isFromSameProvider -> true
      else -> false
    }
  }

  fun clear() {
    count = 0
    lastLocation = null
  }

}
