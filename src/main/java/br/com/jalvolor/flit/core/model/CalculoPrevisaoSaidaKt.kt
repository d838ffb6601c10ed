@file:JvmName("CalculoPrevisaoSaidaKt")

package br.com.jalvolor.flit.core.model

import br.com.jalvolor.flit.core.extension.between

import org.joda.time.LocalTime

/**
 * Uses list order rather than earliest and latest, and throws on an empty list.
 */
private fun List<LocalTime>.hoursBetweenFirstWithLast() = first().between(last())
