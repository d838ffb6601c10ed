/*
 * Generic get and put over SharedPreferences that pick the typed accessor from the reified type,
 * so a key must be read with the same type it was written with. Types the API lacks are encoded: a
 * Double as its string form, and a Joda LocalDateTime as epoch millis through the default time
 * zone.
 */
package br.com.jalvolor.flit.core.extension

import android.content.SharedPreferences

import org.joda.time.LocalDateTime

inline operator fun <reified T> SharedPreferences.get(key: String, defaultValue: T): T {
    return when {
        T::class == Boolean::class -> this.getBoolean(key, defaultValue as Boolean) as T
        T::class == Float::class -> this.getFloat(key, defaultValue as Float) as T
        T::class == Int::class -> this.getInt(key, defaultValue as Int) as T
        T::class == Long::class -> this.getLong(key, defaultValue as Long) as T
        T::class == String::class -> this.getString(key, defaultValue as String) as T
        T::class == Double::class -> this.getString(key, (defaultValue as Double).toString())?.toDouble() as T
        T::class == LocalDateTime::class -> LocalDateTime(this.getLong(key, (defaultValue as LocalDateTime).toDateTime().millis)) as T
        // Sets are matched on the value rather than on T, since erasure hides the element type;
        // unmatched types return the default without reading.
        defaultValue is Set<*> -> this.getStringSet(key, defaultValue as Set<String>) as T
        else -> defaultValue
    }
}

inline fun <reified T> SharedPreferences.put(key: String, value: T) {
    val editor = edit()
    when {
        T::class == Boolean::class -> editor.putBoolean(key, value as Boolean)
        T::class == Float::class -> editor.putFloat(key, value as Float)
        T::class == Int::class -> editor.putInt(key, value as Int)
        T::class == Long::class -> editor.putLong(key, value as Long)
        T::class == String::class -> editor.putString(key, value as String)
        T::class == Double::class -> editor.putString(key, (value as Double).toString())
        T::class == LocalDateTime::class -> editor.putLong(key, (value as LocalDateTime).toDateTime().millis)
        value is Set<*> -> editor.putStringSet(key, value as Set<String>)
    }
    // For unmatched types nothing is written; apply commits in the background.
    editor.apply()
}
