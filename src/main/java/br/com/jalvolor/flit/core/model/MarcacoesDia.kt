/*
 * Groups marks into days, newest day first, with each day's marks in ascending time order.
 */
package br.com.jalvolor.flit.core.model

import org.joda.time.LocalDate

class MarcacoesDia(val data: LocalDate, val marcacoes: List<Marcacao>) {

    companion object {

        /**
         * Sorting before grouping keeps each day's list ascending, because groupBy preserves
         * encounter order.
         */
        fun convert(marcacoes: List<Marcacao>) = marcacoes.asSequence()
                .sortedBy { it.dataHora }
                .groupBy { it.dataHora.toLocalDate() }
                .map { MarcacoesDia(it.key, it.value) }
                .sortedByDescending { it.data }
    }
}
