/*
 * Value-equal event type holding one tag string with a default.
 */
package br.com.jalvolor.flit.core.event

data class BackPressedEventClose(val tag: String = "")
