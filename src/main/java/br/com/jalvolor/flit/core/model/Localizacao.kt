/*
 * Captures a location fix (coordinates, altitude, speed, accuracies, provider and time) with an
 * optional Endereco, and carries it across Parcels. Instances come from an Android Location via of
 * or from, from fixed coordinates via defaultTab, or as a placeholder via defaulEmpty, whose
 * preenchido is false. writeToParcel and Creator.createFromParcel must agree on order: seven
 * doubles, the provider string, the serialized LocalDateTime, an int presence marker followed by
 * the Endereco when present, then the preenchido int.
 */
package br.com.jalvolor.flit.core.model

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import br.com.jalvolor.flit.core.extension.getSpeedAccuracySafe
import br.com.jalvolor.flit.core.extension.getVerticalAccuracySafe
import br.com.jalvolor.flit.core.utils.newDateTime
import com.google.firebase.firestore.GeoPoint
import java.util.Date
import org.joda.time.LocalDateTime

/**
 * This [Localizacao] represents all informations about some concet location
 *
 * @param latitude location point on map
 * @param longitude location point on map
 * @param endereco address related to this location
 *
 */

class Localizacao(
        val latitude               : Double,
        val longitude              : Double,
        val altitude               : Double,
        val velocidade             : Double,
        val precisao               : Double,
        val precisaoVelocidade     : Double,
        val precisaoAltitude       : Double,
        val provider               : String,
        val data                   : LocalDateTime,
        var endereco               : Endereco?,
        val preenchido             : Boolean = true
) : Parcelable {

    class Creator : Parcelable.Creator<Localizacao> {
        override fun createFromParcel(parcel: Parcel): Localizacao {
            // The marker int decides whether the Endereco CREATOR reads its seven strings; reading
            // it unconditionally would misalign the final preenchido int.
            return Localizacao(
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readString()!!,
                    parcel.readSerializable() as LocalDateTime,
                    if(parcel.readInt() != 0) Endereco.CREATOR.createFromParcel(parcel) else null,
                    parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Localizacao?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Localizacao> = Creator()

        @JvmStatic
        fun of(locationAndroid: Location?,endereco: Endereco?): Localizacao {
            // A null Location falls back to defaulEmpty, so this never returns null; float speed
            // and accuracies widen to Double, and the epoch-millisecond time becomes a
            // LocalDateTime through Date.
            return locationAndroid?.let {
                Localizacao(locationAndroid.latitude, locationAndroid.longitude,locationAndroid.altitude, locationAndroid.speed.toDouble(),
                        locationAndroid.accuracy.toDouble(),locationAndroid.getSpeedAccuracySafe().toDouble(),locationAndroid.getVerticalAccuracySafe().toDouble(),
                        locationAndroid.provider,
                        LocalDateTime(Date(locationAndroid.time)),endereco)
            }?:defaulEmpty()
        }

        fun from(locationAndroid: Location) : Localizacao {
            // Same as of without an address; endereco stays null until assigned, which is possible
            // because the property is var.
            return of(locationAndroid,null)
        }

        /**
         * Fixed location at the given coordinates
         */
        fun defaultTab(latitude:Double,longitude: Double) : Localizacao{
            // Accuracy is 10.0 and every other measurement 0.0; the timestamp is taken at call
            // time, and preenchido keeps its default of true.
            return Localizacao(
                    latitude
                    ,longitude
                    ,0.0
                    , 0.0
                    , 10.0
                    , 0.0
                    , 0.0
                    , "FIXO"
                    , newDateTime()
                    , null)
        }

        fun defaulEmpty():Localizacao{
            // All measurements are zero and the provider is empty; among the factories here, this
            // is the only one that sets preenchido to false.
            return Localizacao(
                    0.0
                    ,0.0
                    ,0.0
                    , 0.0
                    , 0.0
                    , 0.0
                    , 0.0
                    , ""
                    , newDateTime()
                    , null
                    , false
            )
        }
    }

    override fun toString(): String {
        return "Coordenada:($latitude,$longitude) - Precisão: ${precisao}m - Endereço: $endereco"
    }

    fun getGeoPoint(): GeoPoint {
        // Keeps only latitude and longitude for Firestore, dropping altitude and all other fields.
        return GeoPoint(latitude,longitude)
    }

    override fun describeContents(): Int {
        return 0
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeDouble(altitude)
        parcel.writeDouble(velocidade)
        parcel.writeDouble(precisao)
        parcel.writeDouble(precisaoVelocidade)
        parcel.writeDouble(precisaoAltitude)
        parcel.writeString(provider)
        parcel.writeSerializable(data)
        // Writes 1 followed by the address, or only 0, so the reader knows whether address strings
        // follow.
        endereco?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel,0)
        }?:run {
            parcel.writeInt(0)
        }

        parcel.writeInt(if (preenchido) 1 else 0)
    }


}
