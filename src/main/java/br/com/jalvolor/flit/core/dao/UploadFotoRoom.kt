/*
 * Row of the UploadFotoRoom table, also Parcelable so it can pass between Android components. id
 * and usuarioId are non-null to match the table's NOT NULL columns, image, dataHora and email may
 * be null, and only image can be reassigned.
 */
package br.com.jalvolor.flit.core.dao

import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import br.com.jalvolor.flit.core.model.ArrayMemory

import kotlinx.android.parcel.Parcelize

import org.joda.time.LocalDateTime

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
