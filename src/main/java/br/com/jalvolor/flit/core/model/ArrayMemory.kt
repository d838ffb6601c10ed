/*
 * Wraps a nullable byte array as a parcelable value whose equality and hash follow the array
 * contents, not its identity.
 */
package br.com.jalvolor.flit.core.model

import android.os.Parcelable

import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ArrayMemory(val value: ByteArray?) : Parcelable {

    @IgnoredOnParcel
    val valueIsNull = value == null

    override fun equals(other: Any?): Boolean {
        // A null array is never equal to anything, even the same instance.
        return if (other is ArrayMemory) {
            (other.value != null && value != null && value.contentEquals(other.value))
        } else false
    }

    override fun hashCode(): Int {
        return if (value != null) {
            value.contentHashCode()
        } else -1
    }

    override fun toString(): String {
        return "ArrayMemory: {valueIsNull:$valueIsNull}"
    }
}
