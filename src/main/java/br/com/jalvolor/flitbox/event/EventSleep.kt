/*
 * Carries a sleep event whose dismiss flag defaults to true.
 */
package br.com.jalvolor.flitbox.event

data class EventSleep(val dismiss: Boolean = true)
