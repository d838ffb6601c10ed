/*
 * Holds one conversation record (id, active flag, title, display text, dates, optional Usuario,
 * member ids and its Mensagem list) and makes it Parcelable. writeToParcel and the Parcel
 * constructor must keep exactly the same field order, because a Parcel is read back in the order
 * it was written.
 */
package br.com.jalvolor.flit.core.model

import android.os.Parcel
import android.os.Parcelable
import br.com.jalvolor.flit.core.firebase.Firestore
import org.joda.time.LocalDateTime

data class Conversa(
        override val id: String = Firestore.newId(),
    val ativo: Boolean,
        val titulo: String,
        val mensagemExibicao: String,
        val dataUltimaMensagem: LocalDateTime,
        val usuario: Usuario?,
        val membros: List<String>,
        val dataCriacao: LocalDateTime,
    val mensagens: List<Mensagem> = ArrayList()
): Parcelable, Identifiable {

    /**
     * The !! operators make a null string, list or message fail with NullPointerException instead
     * of building a partial object.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readInt() != 0,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readSerializable() as LocalDateTime,
            parcel.readParcelable<Usuario?>(Conversa::class.java.classLoader),
            parcel.createStringArrayList()!!,
            parcel.readSerializable() as LocalDateTime,
            mensagens = mutableListOf<Mensagem>().apply {
                for (i in 0 until parcel.readInt()) {
                    add(parcel.readParcelable(Conversa::class.java.classLoader)!!)
                }
            })

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // The Boolean travels as an Int, and the constructor turns any non-zero value back into
        // true.
        parcel.writeInt(if (ativo) 1 else 0)
        parcel.writeString(titulo)
        parcel.writeString(mensagemExibicao)
        parcel.writeSerializable(dataUltimaMensagem)
        parcel.writeParcelable(usuario, flags)
        parcel.writeStringList(membros)
        parcel.writeSerializable(dataCriacao)
        parcel.writeInt(mensagens.size)
        parcel.run {
            for (mensagem in mensagens) {
                writeParcelable(mensagem, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this companion by the name CREATOR when it recreates a Conversa from a
     * Parcel.
     */
    companion object CREATOR : Parcelable.Creator<Conversa> {
        override fun createFromParcel(parcel: Parcel): Conversa {
            return Conversa(parcel)
        }

        override fun newArray(size: Int): Array<Conversa?> {
            return arrayOfNulls(size)
        }
    }

}
