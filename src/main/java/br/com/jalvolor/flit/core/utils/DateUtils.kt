/*
 * Gathers shared Joda-Time formatters and helpers for the current time, day bounds and date
 * picking. Both TrueTime helpers call TrueTime.now() and catch any exception: one turns it into a
 * false availability flag, and the other falls back to the device clock. pickDate converts between
 * the dialog's zero-based month and Joda's one-based month in both directions.
 */
package br.com.jalvolor.flit.core.utils

import android.app.DatePickerDialog
import android.content.Context

import com.instacart.library.truetime.TrueTime

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

class DateUtils {
    companion object {
        @JvmField val onlySecondsFormat: DateTimeFormatter = DateTimeFormat.forPattern("':'ss")
        @JvmField val secondsFormat: DateTimeFormatter = DateTimeFormat.forPattern("mm:ss")
        @JvmField val hoursFormat: DateTimeFormatter = DateTimeFormat.forPattern("HH:mm")
        @JvmField val dateCompleteFormat: DateTimeFormatter = DateTimeFormat.forPattern("EEEE, dd MMMM yyyy")
        @JvmField val dateMonthFormat: DateTimeFormatter = DateTimeFormat.forPattern("dd MMMM")
        @JvmField val dateFormat: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy")
        @JvmField val dateTimeFormat: DateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss")
        @JvmField val dateTimeUTCFormat: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm'Z'")
        @JvmField val dayWeek: DateTimeFormatter = DateTimeFormat.forPattern("EEEE")
        @JvmField val dateCompleteFormatWithoutDayWeek: DateTimeFormatter = DateTimeFormat.forPattern("dd MMMM yyyy")

        /**
         * Reads the device's current offset in the default locale, so the result follows changes
         * to the device time zone.
         */
        fun getTimeZoneValue(): String {
            val dfTimeZone = SimpleDateFormat("ZZZZZ", Locale.getDefault())
            return dfTimeZone.format(System.currentTimeMillis())
        }

        /**
         * Puts GMT in front of whatever offset text getTimeZoneValue returns.
         */
        fun getGTMWithTimeZone(): String {
            return GMT + getTimeZoneValue()
        }

        const val GMT = "GMT"
    }
}

fun usingTrueTime(): Boolean {
    try {
        TrueTime.now()
        return true
    } catch (e: Exception) {
    }
    return false
}

fun trueTimeDate(): Date {
    return try {
        TrueTime.now()
    } catch (e: Exception) {
        Date()
    }
}

/**
 * Midnight minus one millisecond wraps to 23:59:59.999, the last instant of a day, while minTime
 * is its first.
 */
fun maxTime(): LocalTime = LocalTime(LocalTime.MIDNIGHT).minusMillis(1)

fun minTime(): LocalTime = LocalTime(LocalTime.MIDNIGHT)

/**
 * Reads the fields from a Calendar, so the date follows the device's default time zone.
 */
fun newDate(): LocalDate = LocalDate.fromCalendarFields(Calendar.getInstance())

fun newTime(): LocalTime = LocalTime.fromCalendarFields(Calendar.getInstance())

fun newDateTime(): LocalDateTime = LocalDateTime.fromCalendarFields(Calendar.getInstance())

fun pickDate(
    context: Context,
    data: LocalDate,
    onDateSelected: (LocalDate) -> Unit
) {
    // The dialog uses zero-based months and LocalDate uses one-based months, so March is 3 in
    // data, 2 in the dialog, and the callback adds 1 back.
    DatePickerDialog(
        context,
        { _, year, month, dayOfMonth ->
            onDateSelected(LocalDate(year, month + 1, dayOfMonth))
        },
        data.year,
        data.monthOfYear - 1,
        data.dayOfMonth
    ).show()
}
