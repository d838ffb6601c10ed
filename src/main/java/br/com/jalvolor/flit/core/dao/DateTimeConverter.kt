/*
 * Room converters between stored text and Joda LocalDateTime, using the UTC format from DateUtils
 * both ways. On read, null or unparseable text becomes null instead of throwing, so a malformed
 * value loads as a missing date.
 */
package br.com.jalvolor.flit.core.dao

import androidx.room.TypeConverter
import br.com.jalvolor.flit.core.extension.parseSafe
import br.com.jalvolor.flit.core.utils.DateUtils

import org.joda.time.LocalDateTime

class DateTimeConverter{

    @TypeConverter
    fun fromData(dataHora: String?): LocalDateTime?{
        return if(dataHora != null){
            try {
                DateUtils.dateTimeUTCFormat.parseLocalDateTime(dataHora)
            } catch (ex: Exception) {
                null
            }
        } else{
            null
        }
    }

    @TypeConverter
    fun fromLocalDateTime(dataHora: LocalDateTime?): String?{
        return dataHora?.parseSafe(DateUtils.dateTimeUTCFormat)
    }
}
