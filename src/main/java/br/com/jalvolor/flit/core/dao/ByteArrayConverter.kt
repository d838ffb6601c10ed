/*
 * Converts between the image BLOB and ArrayMemory: a null BLOB still becomes an ArrayMemory
 * wrapping null, and a null ArrayMemory is stored as null.
 */
package br.com.jalvolor.flit.core.dao

import androidx.room.TypeConverter
import br.com.jalvolor.flit.core.model.ArrayMemory

class ByteArrayConverter {

    @TypeConverter
    fun fromBitmap(byteArray: ByteArray?): ArrayMemory{
        return ArrayMemory(byteArray)
    }

    @TypeConverter
    fun bitmapToByteArray(image : ArrayMemory?) : ByteArray?{
        return image?.value
    }
}
