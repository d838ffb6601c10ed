/*
 * Applies the UTC offset that a device recorded under timezone_value to a punch date, and formats
 * that offset as a GMT label. A missing offset falls back to -03:00.
 */
package br.com.jalvolor.flit.core.firebase.converter

import br.com.jalvolor.flit.core.extension.withZone
import br.com.jalvolor.flit.core.utils.newDateTime
import com.crashlytics.android.Crashlytics
import org.joda.time.DateTimeZone
import org.joda.time.LocalDateTime

class ConversorDataMarcacao {

    companion object {
        private const val TIME_ZONE_DEFAULT = "-03:00"
        private const val FIELD_TIME_ZONE = "timezone_value"

        @JvmStatic
        fun convert(data: LocalDateTime?, dispositivo: Map<String, Any?>): LocalDateTime {
            // A null date is logged to Crashlytics and replaced by newDateTime() instead of
            // failing.
            data ?: run {
                Crashlytics.log("Falha na localização da data da marcação")
                return newDateTime()
            }

            val timezoneValue =
                dispositivo[FIELD_TIME_ZONE] as? String ?: TIME_ZONE_DEFAULT

            // Only the six-character ±HH:MM form is parsed, so "-03:00" gives hours -3 and minutes
            // 0. Any other length leaves the date unchanged.
            return if (timezoneValue.length != 6) {
                data
            } else {
                val hours = timezoneValue.take(3).toInt()
                val minutes = timezoneValue.takeLast(2).toInt()
                val dateTimeZone = DateTimeZone.forOffsetHoursMinutes(hours, minutes)

                data.withZone(dateTimeZone)
            }
        }

        @JvmStatic
        fun getFuso(dispositivo: Map<String, Any?>): String {
            return "GMT${dispositivo[FIELD_TIME_ZONE] as? String ?: TIME_ZONE_DEFAULT}"
        }
    }
}
