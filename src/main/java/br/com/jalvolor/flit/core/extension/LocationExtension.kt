/*
 * Read the Location accuracy fields added in API 26, returning -1f on older devices instead of
 * calling missing methods.
 */
package br.com.jalvolor.flit.core.extension

import android.location.Location
import android.os.Build

fun Location.getVerticalAccuracySafe(): Float {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) verticalAccuracyMeters else -1f
}

fun Location.getSpeedAccuracySafe(): Float {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) speedAccuracyMetersPerSecond else -1f
}
