/*
 * Parse with SimpleDateFormat, turning a ParseException into null or into a caller-supplied
 * default; other exceptions still propagate.
 */
package br.com.jalvolor.flit.core.extension

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

fun SimpleDateFormat.parseSafe(value: String): Date? {
    return try {
        parse(value)
    } catch (ex: ParseException) {
        return null
    }
}

fun SimpleDateFormat.parseSafe(value: String, default: Date): Date {
    return try {
        // A null result from parse also falls back to the default.
        parse(value) ?: default
    } catch (ex: ParseException) {
        return default
    }
}
