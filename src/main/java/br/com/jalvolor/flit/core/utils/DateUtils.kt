package br.com.jalvolor.flit.core.utils

import java.text.SimpleDateFormat
import java.util.Locale

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class DateUtils {
    companion object {
        /**
         * Prints only the seconds after a literal colon, e.g. ":07".
         */
        @JvmField val onlySecondsFormat: DateTimeFormatter = DateTimeFormat.forPattern("':'ss")
        @JvmField val secondsFormat: DateTimeFormatter = DateTimeFormat.forPattern("mm:ss")
        @JvmField val hoursFormat: DateTimeFormatter = DateTimeFormat.forPattern("HH:mm")
        /**
         * EEEE and MMMM print full day and month names in the formatter's locale.
         */
        @JvmField val dateCompleteFormat: DateTimeFormatter = DateTimeFormat.forPattern("EEEE, dd MMMM yyyy")
        @JvmField val dateMonthFormat: DateTimeFormatter = DateTimeFormat.forPattern("dd MMMM")
        @JvmField val dateFormat: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy")
        @JvmField val dateTimeFormat: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss")
        /**
         * The 'Z' is quoted text, not an offset. The value is printed as given, with no UTC
         * conversion, and seconds are not written.
         */
        @JvmField val dateTimeUTCFormat: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm'Z'")
        @JvmField val dayWeek: DateTimeFormatter = DateTimeFormat.forPattern("EEEE")
        @JvmField val dateCompleteFormatWithoutDayWeek: DateTimeFormatter = DateTimeFormat.forPattern("dd MMMM yyyy")

        fun getTimeZoneValue(): String {
            // Offset of the default zone at the current instant, so it follows daylight saving
            // changes.
            val dfTimeZone = SimpleDateFormat("ZZZZZ", Locale.getDefault())
            return dfTimeZone.format(System.currentTimeMillis())
        }

        fun getGTMWithTimeZone(): String {
            return GMT + getTimeZoneValue()
        }

        const val GMT = "GMT"
    }
}
