package br.com.jalvolor.flit.core.dao

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.DatabaseView
import androidx.room.Entity
import androidx.room.PrimaryKey

import br.com.jalvolor.flit.core.model.ArrayMemory

import kotlinx.android.parcel.Parcelize

import org.joda.time.LocalDateTime

/**
 * id and usuarioId are non-null to match the NOT NULL columns created in version 4.
 */
@Entity
@Parcelize
@Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
data class UploadFotoRoom(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "usuarioId") val usuarioId : String,
    @ColumnInfo(name = "image") var image: ArrayMemory?,
    @ColumnInfo(name = "data_hora") val dataHora : LocalDateTime?,
    @ColumnInfo(name = "email") val email : String?)
    : Parcelable

/**
 * The query must match the one in MIGRATION_4_5. is_image turns SQLite's 1/0 into a Boolean, so
 * listing rows never loads the image blob.
 */
@DatabaseView("SELECT foto.id, foto.usuarioId, foto.email, foto.data_hora, foto.image IS NOT NULL AS is_image FROM UploadFotoRoom as foto")
@Parcelize
data class UploadFotoView(
    @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "usuarioId") val usuarioId : String,
    @ColumnInfo(name = "data_hora") val dataHora: LocalDateTime?,
    @ColumnInfo(name = "email") val email: String?,
    @ColumnInfo(name = "is_image") val isImage: Boolean) : Parcelable
