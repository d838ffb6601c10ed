/*
 * Event carrying a back-press notification with an optional tag string.
 */
package br.com.jalvolor.flit.core.event

data class BackPressedEvent(val tag: String = "")
