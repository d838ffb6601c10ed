/*
 * String helpers for optional affixes and for parsing Joda LocalDateTime values, yielding empty
 * text or null instead of failing.
 */
package br.com.jalvolor.flit.core.extension

import br.com.jalvolor.flit.core.utils.DateUtils

import org.joda.time.LocalDateTime
import org.joda.time.format.DateTimeFormatter

fun String?.whithSufix(sufix: String): String {
    // A trailing space is added, so "10".whithSufix("km") gives "10km ", while null or empty input
    // gives "".
    return if (this.isNullOrEmpty()) "" else "${this}${sufix} "
}

fun String?.whithPrefix(prefix: String): String {
    return if (this.isNullOrEmpty()) "" else "${prefix}${this}"
}

fun String.toDate(format: DateTimeFormatter = DateUtils.dateTimeUTCFormat): LocalDateTime? {
    return if (this.isEmpty()) {
        null
    } else {
        try {
            format.parseLocalDateTime(this)
        } catch (e: Exception) {
            null
        }
    }
}
