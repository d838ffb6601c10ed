/*
 * Wraps a geofence transition type so it can cross a Parcel boundary. The type is written as its
 * enum constant name and rebuilt from that name when the parcel is read.
 */
package br.com.jalvolor.flit.core.event

import android.os.Parcel
import android.os.Parcelable

data class GeofenceEvent(val type: GeofenceType) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<GeofenceEvent> {
        override fun createFromParcel(parcel: Parcel): GeofenceEvent =
            GeofenceEvent(
                type = GeofenceType.valueOf(parcel.readString()!!)
            )

        override fun newArray(size: Int): Array<GeofenceEvent?> =
            arrayOfNulls(size)
    }
}
