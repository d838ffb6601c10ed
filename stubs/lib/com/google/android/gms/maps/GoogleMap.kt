// Stand-in for the Google Maps renderer: the served play-services-maps draws through Play services'
// dynamite module, absent here, and its hooks are obfuscated internals. This map keeps the circles,
// markers and camera position it is given, so they can be read back.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap {
    private val shownCircles = mutableListOf<CircleOptions>()
    private val shownMarkers = mutableListOf<MarkerOptions>()

    val circles: List<CircleOptions> get() = shownCircles
    val markers: List<MarkerOptions> get() = shownMarkers
    var cameraPosition: CameraPosition? = null
        private set

    fun clear() {
        shownCircles.clear()
        shownMarkers.clear()
    }

    fun addCircle(options: CircleOptions) {
        shownCircles += options
    }

    fun addMarker(options: MarkerOptions) {
        shownMarkers += options
    }

    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.position
    }
}

class CameraUpdate internal constructor(val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate(position)
}
