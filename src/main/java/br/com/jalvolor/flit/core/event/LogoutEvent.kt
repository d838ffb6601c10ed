/*
 * Parcelable event with one logout flag, which defaults to true and is parcelled as an int.
 */
package br.com.jalvolor.flit.core.event

import android.os.Parcel
import android.os.Parcelable

data class LogoutEvent(val logout: Boolean = true) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (this.logout) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<LogoutEvent> {
        override fun createFromParcel(parcel: Parcel): LogoutEvent =
            LogoutEvent(
                logout = parcel.readInt() != 0
            )

        override fun newArray(size: Int): Array<LogoutEvent?> =
            arrayOfNulls(size)
    }
}
