package br.com.jalvolor.flit.core.extension

/**
 * Transforma uma cor em string hexadecimal.
 */
fun Int.toHexColorString() = "#${Integer.toHexString(this)}"
