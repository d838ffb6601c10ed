/*
 * Declares a single string id property for implementing types.
 */
package br.com.jalvolor.flit.core.model

interface Identifiable {
    val id: String
}
