package br.com.jalvolor.flit.core.extension

import br.com.jalvolor.flit.core.utils.DateUtils
import br.com.jalvolor.flit.core.utils.newDate

import java.text.ParseException

import kotlin.math.abs

import org.joda.time.DateTimeZone
import org.joda.time.Instant
import org.joda.time.LocalDate
import org.joda.time.LocalDateTime
import org.joda.time.LocalTime
import org.joda.time.Minutes
import org.joda.time.format.DateTimeFormatter

/**
 * Formats with the given formatter and returns the default ISO toString text if a ParseException
 * is thrown.
 */
fun LocalDate.parseSafe(format: DateTimeFormatter): String {
    return try {
        toString(format)
    } catch (e: ParseException) {
        toString()
    }
}

fun LocalDateTime.parseSafe(format: DateTimeFormatter): String {
    return try {
        toString(format)
    } catch (e: ParseException) {
        toString()
    }
}

/**
 * Unlike the date overloads, this one falls back to toString on any Exception.
 */
fun LocalTime.parseSafe(format: DateTimeFormatter): String {
    return try {
        toString(format)
    } catch (e: Exception) {
        toString()
    }
}

fun LocalTime.toHoursMinutes(): String = parseSafe(DateUtils.hoursFormat)

fun LocalDateTime.withLocalTime(time: LocalTime): LocalDateTime = withTime(
    time.hourOfDay, time.minuteOfHour, time.secondOfMinute, time.millisOfSecond
)

/**
 * Reads the instant through toDateTime() in the default zone, then rebuilds the fields in zone;
 * with a UTC default and a UTC-3 zone, 12:00 becomes 09:00.
 */
fun LocalDateTime.withZone(zone: DateTimeZone): LocalDateTime = LocalDateTime(this.toDateTime().millis, zone)

fun LocalDateTime.minTime(): LocalDateTime = this.withTime(0, 0, 0, 0)

/**
 * Copies each field from the maxTime() helper, so the date stays and only the clock changes.
 */
fun LocalDateTime.maxTime(): LocalDateTime = this.withTime(
    br.com.jalvolor.flit.core.utils.maxTime().hourOfDay,
    br.com.jalvolor.flit.core.utils.maxTime().minuteOfHour,
    br.com.jalvolor.flit.core.utils.maxTime().secondOfMinute,
    br.com.jalvolor.flit.core.utils.maxTime().millisOfSecond
)

/**
 * For 08:30 and 10:15 the gap is 6,300,000 ms, giving 01:45; UTC keeps an offset from shifting
 * that value.
 */
fun LocalTime.between(time: LocalTime): LocalTime {
    // Absolute difference between the two times, expressed as a time of day
    return LocalTime(Instant.ofEpochMilli(kotlin.math.abs(time.millisOfDay - this.millisOfDay).toLong()), DateTimeZone.UTC)
}

/**
 * With seconds cleared first, 10:00:59 and 10:01:00 count as 1 minute, not 0; abs makes argument
 * order irrelevant.
 */
fun LocalTime.minutesBetween(time: LocalTime): Int {
    return abs(Minutes.minutesBetween(noSecondsAndMillis(), time.noSecondsAndMillis()).minutes)
}

fun LocalDateTime.minutesBetween(time: LocalDateTime): Int {
    return abs(Minutes.minutesBetween(noSecondsAndMillis(), time.noSecondsAndMillis()).minutes)
}

fun LocalTime.noSecondsAndMillis(): LocalTime = this.withSecondOfMinute(0).withMillisOfSecond(0)

fun LocalDateTime.noSecondsAndMillis(): LocalDateTime = this.withSecondOfMinute(0).withMillisOfSecond(0)

/**
 * True only when the date equals the day before newDate().
 */
fun LocalDate.isLastDay(): Boolean = this == newDate().minusDays(1)

fun LocalDateTime.isLastDay(): Boolean = this.toLocalDate() == newDate().minusDays(1)

fun LocalDate.isToday(): Boolean = this == newDate()

fun LocalDateTime.isToday(): Boolean = this.toLocalDate() == newDate()
