/*
 * Redraws a GoogleMap around a position: each overload clears the map, draws translucent circles,
 * optionally adds a marker, and then animates the camera. The work is switched to the main
 * dispatcher because map calls must run on the UI thread, so callers may invoke these from any
 * coroutine. The first overload shows a device fix with its accuracy radius; the second shows a
 * perimeter and, if one is given, the user's position.
 */
package br.com.jalvolor.flit.core.extension

import android.content.Context

import br.com.jalvolor.flit.core.R
import br.com.jalvolor.flit.core.model.Localizacao
import br.com.jalvolor.flit.core.model.Perimetro

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun GoogleMap.markerPosision(localizacao: Localizacao) {
    withContext(Dispatchers.Main) {
        val cameraPosition = CameraPosition
            .builder()
            .target(LatLng(localizacao.latitude, localizacao.longitude))
            .zoom(if (localizacao.precisao <= 200) 18f else 17f)

        // The outer circle's radius is the accuracy value in meters, while a fixed 4 m circle
        // marks the center point.
        val circle = CircleOptions()
            .center(LatLng(localizacao.latitude, localizacao.longitude))
            .radius(localizacao.precisao)
            .strokeWidth(0f)
            .fillColor(0x5500BDC3)

        val center = CircleOptions()
            .center(LatLng(localizacao.latitude, localizacao.longitude))
            .radius(4.0)
            .strokeWidth(0f)
            .fillColor(0x55008D91)

        // Clearing first removes the previous circles and markers, so repeated calls don't stack
        // overlays.
        this@markerPosision.clear()
        this@markerPosision.addCircle(circle)
        this@markerPosision.addCircle(center)
        this@markerPosision.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()))
    }
}

suspend fun GoogleMap.markerPosision(
    context: Context,
    perimetro: Perimetro,
    userLocation: Localizacao? = null
) {
    withContext(Dispatchers.Main) {
        this@markerPosision.clear()

        val cameraPosition = CameraPosition
            .builder()
            .target(
                userLocation?.let {
                    LatLng(it.latitude, userLocation.longitude)
                } ?: kotlin.run {
                    LatLng(perimetro.latitude, perimetro.longitude)
                })
            .zoom(16f)

        val circle = CircleOptions()
            .center(LatLng(perimetro.latitude, perimetro.longitude))
            .radius(perimetro.raio)
            .strokeWidth(0f)
            .fillColor(0x5500BDC3)

        this@markerPosision.addCircle(circle)

        if (userLocation != null) {
            val markerOptions = MarkerOptions()
                .flat(true)
                .position(LatLng(userLocation.latitude, userLocation.longitude))
                .icon(vectorToBitMap(context, R.drawable.ic_mood))

            this@markerPosision.addMarker(markerOptions)
        }

        this@markerPosision.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition.build()))
    }
}
