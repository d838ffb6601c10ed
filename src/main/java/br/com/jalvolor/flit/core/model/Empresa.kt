/*
 * Holds a company's identifiers, a photo flag and its Localizacao, and moves them across Android
 * Parcels. writeToParcel and Creator.createFromParcel must keep the same field order: four
 * strings, the flag as an int, then the nested Localizacao read by its own CREATOR.
 */
package br.com.jalvolor.flit.core.model

import android.os.Parcel
import android.os.Parcelable

/**
 * This [Empresa] represents a company and its location.
 *
 */
data class Empresa(
        val id: String,
        val razao: String,
        val fantasia: String,
        val cnpj: String,
        val fotografar : Boolean,
        val localizacao: Localizacao
) : Parcelable {

    class Creator : Parcelable.Creator<Empresa> {
        override fun createFromParcel(parcel: Parcel): Empresa {
            // Reads in exactly the order writeToParcel writes; any null string fails at the !!
            // checks, and any nonzero int counts as true.
            return Empresa(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    Localizacao.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<Empresa?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Empresa> = Creator()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(razao)
        parcel.writeString(fantasia)
        parcel.writeString(cnpj)
        parcel.writeInt(if (fotografar) 1 else 0)
        localizacao.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }
}
