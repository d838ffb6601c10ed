/*
 * Defines a Room database view over UploadFotoRoom that carries the listing fields plus a flag
 * saying whether an image is stored, without selecting the image column itself. It is Parcelable,
 * so instances can be put into Android Parcels.
 */
package br.com.jalvolor.flit.core.dao

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.DatabaseView
import org.joda.time.LocalDateTime

/**
 * SQLite evaluates image IS NOT NULL to 1 or 0, and Room maps that to possuiImagem.
 */
@DatabaseView("SELECT foto.id, foto.usuarioId, foto.email, foto.data_hora, foto.image IS NOT NULL AS is_image FROM UploadFotoRoom as foto")
data class UploadFotoView(
    val id: String,

    @ColumnInfo(name = "usuarioId")
    val usuarioId: String,

    @ColumnInfo(name = "email")
    val email: String?,

    @ColumnInfo(name = "data_hora")
    val dataHora: LocalDateTime?,

    @ColumnInfo(name = "is_image")
    val possuiImagem: Boolean

): Parcelable {
    fun isValid(): Boolean {
        // An entry with email "" or a null dataHora returns false.
        return this.dataHora != null && !this.email.isNullOrEmpty()
    }

    override fun describeContents() = 0

    /**
     * The write order must match the read order in createFromParcel: id, usuarioId, email,
     * dataHora as Serializable, then the flag as 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(usuarioId)
        dest.writeString(email)
        dest.writeSerializable(dataHora)
        dest.writeInt(if (possuiImagem) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<UploadFotoView> {
        override fun createFromParcel(src: Parcel): UploadFotoView {
            // The !! throws if id or usuarioId was written as null; readInt() != 0 turns a stored
            // 1 back into true.
            return UploadFotoView(src.readString()!!, src.readString()!!, src.readString(), src.readSerializable() as LocalDateTime?, src.readInt() != 0)
        }

        override fun newArray(size: Int): Array<UploadFotoView?> {
            return arrayOfNulls(size)
        }

    }
}
