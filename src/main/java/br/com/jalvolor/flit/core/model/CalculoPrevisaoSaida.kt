/*
 * Bundles a user, the day's marks, hours worked and a replaceable clock; Previsao turns an
 * optional time into a message.
 */
package br.com.jalvolor.flit.core.model

import br.com.jalvolor.flit.core.extension.between
import br.com.jalvolor.flit.core.extension.parseSafe
import br.com.jalvolor.flit.core.utils.DateUtils

import org.joda.time.LocalTime

class CalculoPrevisaoSaida(
    private val usuario: Usuario,
    private val marcacoes: List<Marcacao>,
    private val horasTrabalhadas: LocalTime,
    private val onTimeInstance: () -> LocalTime = { LocalTime.now() }
) {

    data class Previsao(
        val horario: LocalTime? = null,
        val isTempoRestante: Boolean = false
    ) {
        val isValid get() = horario != null

        /**
         * Empty when horario is null; otherwise the flag picks remaining-time or leave-time
         * wording.
         */
        fun message() = when {
            isValid && isTempoRestante -> "tempo restante ${horario?.parseSafe(DateUtils.hoursFormat)}"
            isValid && !isTempoRestante -> "previsão de saída às ${horario?.parseSafe(DateUtils.hoursFormat)}"
            else -> ""
        }
    }
}

/**
 * Throws on an empty list, as first() does.
 */
private fun List<LocalTime>.hoursBetweenFirstWithLast() = first().between(last())
