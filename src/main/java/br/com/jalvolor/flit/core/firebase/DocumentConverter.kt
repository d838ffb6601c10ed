/*
 * Generic one-method contract that turns a Y input into a T.
 */
package br.com.jalvolor.flit.core.firebase

interface DocumentConverter<T, in Y> {
    fun of(document: Y): T
}
