/*
 * String and Boolean helpers for trimming text and yes/no labels.
 */
package br.com.jalvolor.flitbox.extension

fun String.removeLastChar(): String {
    var s: String = this
    if (s.isNotEmpty()) {
        s = s.substring(0, s.length - 1)
    }
    return s
}

fun Boolean?.simOuNao(): String =
    when {
        // Null counts as false, giving "Não".
        this ?: false -> "Sim"
        else -> "Não"
    }
