/*
 * Represents a time-clock mark (timestamp, time zone text, optional photo, location, user, flags
 * and optional face identification) that can be passed between Android components as a Parcelable.
 * A Parcel carries no field names, so writeToParcel and the Parcel constructor must handle the
 * fields in exactly the same order. CREATOR sends unparceling through that constructor. When no
 * values are supplied, the defaults give a fresh Firestore id and the current date-time.
 */
package br.com.jalvolor.flit.core.model

import android.os.Parcel
import android.os.Parcelable

import br.com.jalvolor.flit.core.firebase.Firestore
import br.com.jalvolor.flit.core.reconhecimento_facial.Face
import br.com.jalvolor.flit.core.utils.newDateTime

import kotlinx.parcelize.parcelableCreator

import org.joda.time.LocalDateTime

class Marcacao(override val id: String = Firestore.newId(), val dataHora: LocalDateTime = newDateTime(),
               val fusoHorario: String = "", val foto: ByteArray? = null, val localizacao: Localizacao,
               val usuario: Usuario, val fotografarAtivo: Boolean = true, val sincronizado: Boolean = false,
               val identificacaoFacial: Face? = null): Signable, Parcelable {

    /**
     * The creation date reported for Signable is the mark's own dataHora, not the moment the
     * object was built.
     */
    override val dateCreated = dataHora

    /**
     * Reads fields in writeToParcel's order. The last field is read only when the int before it is
     * nonzero.
     */
    constructor(parcel: Parcel) : this(parcel.readString(),
            parcel.readSerializable() as LocalDateTime,
            parcel.readString(),
            parcel.createByteArray(),
            Localizacao.CREATOR.createFromParcel(parcel),
            parcel.readParcelable(Marcacao::class.java.classLoader),
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            if (parcel.readInt() != 0) parcelableCreator<Face>().createFromParcel(parcel) else null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeSerializable(dataHora)
        parcel.writeString(fusoHorario)
        parcel.writeByteArray(foto)
        // This field is written without a presence flag, so the constructor always reads a
        // Localizacao back, and it cannot be null here.
        localizacao.writeToParcel(parcel, 0)
        parcel.writeParcelable(usuario, flags)
        parcel.writeInt(if (fotografarAtivo) 1 else 0)
        parcel.writeInt(if (sincronizado) 1 else 0)
        if (identificacaoFacial != null) {
            parcel.writeInt(1)
            identificacaoFacial.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Marcacao> {
            override fun createFromParcel(parcel: Parcel): Marcacao {
                return Marcacao(parcel)
            }

            override fun newArray(size: Int): Array<Marcacao?> {
                return arrayOfNulls(size)
            }
        }
    }
}
