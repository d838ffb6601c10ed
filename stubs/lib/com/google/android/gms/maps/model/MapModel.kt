// Stand-in for the Google Maps model classes that the project calls (see GoogleMap.kt for why the
// served play-services-maps is not used): plain values a map stand-in can keep and show back.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Both values are kept as given here, unlike the Maps SDK's LatLng, which clamps latitude to
 * -90..90 and wraps longitude into -180..180.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float) {

    class Builder {
        private var target: LatLng? = null
        private var zoom = 0f

        fun target(target: LatLng) = apply { this.target = target }

        fun zoom(zoom: Float) = apply { this.zoom = zoom }

        fun build() = CameraPosition(checkNotNull(target) { "no target" }, zoom)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class CircleOptions {
    var center: LatLng? = null
        private set
    var radius = 0.0
        private set
    var strokeWidth = 10f
        private set
    var fillColor = 0
        private set

    fun center(center: LatLng) = apply { this.center = center }

    fun radius(radius: Double) = apply { this.radius = radius }

    fun strokeWidth(width: Float) = apply { strokeWidth = width }

    fun fillColor(color: Int) = apply { fillColor = color }
}

class MarkerOptions {
    var isFlat = false
        private set
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun flat(flat: Boolean) = apply { isFlat = flat }

    fun position(position: LatLng) = apply { this.position = position }

    fun icon(icon: BitmapDescriptor) = apply { this.icon = icon }
}

class BitmapDescriptor internal constructor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap)
}
