/*
 * Read a field as a map or list, yielding an empty one when the field is absent or of another
 * type.
 */
package br.com.jalvolor.flit.core.extension

fun <T, K> Map<String, *>.getMapSafe(field: String): Map<T, K> {
    return this[field] as? Map<T, K> ?: emptyMap()
}

fun <T> Map<String, *>.getListSafe(field: String): List<T> {
    return this[field] as? List<T> ?: emptyList()
}
