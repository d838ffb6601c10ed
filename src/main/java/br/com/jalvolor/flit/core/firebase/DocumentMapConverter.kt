/*
 * Suspending contract that turns an optional Y into a string-keyed map.
 */
package br.com.jalvolor.flit.core.firebase

interface DocumentMapConverter<in Y> {
    suspend fun toMap(value: Y? = null): Map<String, Any>
}
