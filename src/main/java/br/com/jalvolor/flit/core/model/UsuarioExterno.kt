/*
 * Holds one external user's profile and lets Android pass it between components through a Parcel.
 * The secondary constructor reads fields in the same order that writeToParcel writes them, and
 * CREATOR hands that constructor to the framework. somenteId builds a placeholder user that
 * carries only an id.
 */
package br.com.jalvolor.flit.core.model

import android.os.Parcel
import android.os.Parcelable

data class UsuarioExterno(
    override val id: String,
    override val nome: String,
    override val nomeCompleto: String,
    override val pis: String,
    override val email: String,
    override val avatarUrl: String,
    override val pin: Int,
    override val empresaId: String,
    override val contaId: String,
    override val perimetroId: String,
    override val reconhecimentoFacial: Boolean,
    override val reconhecimentoFacialObrigatorio: Boolean,
    override val vazio: Boolean = false,
) : Usuario, Parcelable {
    /**
     * Each read must match writeToParcel field for field, because a reorder or an extra field on
     * one side shifts every later value. The !! makes a null string in the parcel throw
     * NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0
    )

    /**
     * copy() builds a new instance with the same values, and every field is a val.
     */
    override fun clone(): Usuario = this.copy()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(nome)
        parcel.writeString(nomeCompleto)
        parcel.writeString(pis)
        parcel.writeString(email)
        parcel.writeString(avatarUrl)
        parcel.writeInt(pin)
        parcel.writeString(empresaId)
        parcel.writeString(contaId)
        parcel.writeString(perimetroId)
        // Booleans travel as ints, with true written as 1 and false as 0. The constructor turns
        // any nonzero value back into true.
        parcel.writeInt(if (reconhecimentoFacial) 1 else 0)
        parcel.writeInt(if (reconhecimentoFacialObrigatorio) 1 else 0)
        parcel.writeInt(if (vazio) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<UsuarioExterno> = object : Parcelable.Creator<UsuarioExterno> {
            override fun createFromParcel(parcel: Parcel): UsuarioExterno {
                return UsuarioExterno(parcel)
            }

            override fun newArray(size: Int): Array<UsuarioExterno?> {
                return arrayOfNulls(size)
            }
        }
        /**
         * Text fields are empty, pin is -1, the three ids are "x" and vazio is true, unlike the
         * constructor's default of false.
         */
        fun somenteId(id: String) : UsuarioExterno = UsuarioExterno(
            id = id,
            nome = "",
            nomeCompleto = "",
            pis = "",
            email = "",
            avatarUrl = "",
            pin = -1,
            empresaId = "x",
            contaId = "x",
            perimetroId = "x",
            reconhecimentoFacial = false,
            reconhecimentoFacialObrigatorio = false,
            vazio = true
        )
    }
}
