/*
 * Latitude and longitude pair built directly or from an Android Location or a Localizacao, keeping
 * only those two values.
 */
package br.com.jalvolor.flit.core.model

import android.location.Location

data class SimpleLocation(val latitude: Double,
                          val longitude: Double) {

    constructor(location: Location) : this(location.latitude, location.longitude)

    constructor(location: Localizacao) : this(location.latitude, location.longitude)

}
