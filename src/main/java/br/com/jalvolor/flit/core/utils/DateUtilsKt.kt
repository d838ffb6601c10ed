package br.com.jalvolor.flit.core.utils

import android.app.DatePickerDialog
import android.content.Context

import com.instacart.library.truetime.TrueTime

import java.util.Calendar
import java.util.Date

import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime

/**
 * Any exception from TrueTime.now() counts as TrueTime not being usable.
 */
fun usingTrueTime(): Boolean {
    try {
        TrueTime.now()
        return true
    } catch (e: Exception) {
    }
    return false
}

/**
 * Falls back to the device clock on any exception.
 */
fun trueTimeDate(): Date {
    return try {
        TrueTime.now()
    } catch (e: Exception) {
        Date()
    }
}

/**
 * Joda LocalTime wraps around, so this is 23:59:59.999.
 */
fun maxTime(): LocalTime = LocalTime(LocalTime.MIDNIGHT).minusMillis(1)

fun minTime(): LocalTime = LocalTime(LocalTime.MIDNIGHT)

fun newDate(): LocalDate = LocalDate.fromCalendarFields(Calendar.getInstance())

fun newTime(): LocalTime = LocalTime.fromCalendarFields(Calendar.getInstance())

fun newDateTime(): LocalDateTime = LocalDateTime.fromCalendarFields(Calendar.getInstance())

fun pickDate(
    context: Context,
    data: LocalDate,
    onDateSelected: (LocalDate) -> Unit
) {
    // Calendar months are 0-based and Joda months are 1-based. March is 2 in the dialog and 3 in
    // LocalDate.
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
