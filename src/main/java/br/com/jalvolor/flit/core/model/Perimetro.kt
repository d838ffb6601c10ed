/*
 * Circular zone with a centre and a radius, used to tell whether a coordinate lies inside it.
 */
package br.com.jalvolor.flit.core.model

import android.location.Location
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlin.math.absoluteValue

@Parcelize
data class Perimetro(val id: String,
                     val latitude: Double,
                     val longitude: Double,
                     val raio: Double,
                     val ativo: Boolean) : Parcelable {

    companion object {

        /**
         * Placeholder perimeter with zero centre and radius, marked not active.
         */
        fun inativo() = Perimetro("x", 0.toDouble(), 0.toDouble(), 0.toDouble(), false)

    }

    /**
     * ativo is not consulted here, so an inactive perimeter still classifies points.
     */
    fun verificarStatus(latitude: Double, longitude: Double): StatusPerimetro {

        val localPerimetro = Location("x").apply {

            this.latitude = this@Perimetro.latitude
            this.longitude = this@Perimetro.longitude

        }
        val localUsuario = Location("x").apply {

            this.latitude = latitude
            this.longitude = longitude

        }

        // distanceTo gives metres, so raio is compared in metres; with raio 100, a distance of
        // exactly 100 gives DENTRO.
        return if (localPerimetro.distanceTo(localUsuario).absoluteValue <= raio) StatusPerimetro.DENTRO
        else StatusPerimetro.FORA

    }

}
