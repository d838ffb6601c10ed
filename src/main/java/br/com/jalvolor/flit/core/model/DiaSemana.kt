/*
 * Maps weekdays to two numberings. numero starts at Sunday = 1, and isoNumero follows ISO with
 * Monday = 1 and Sunday = 7, which matches Joda-Time's dayOfWeek.
 */
package br.com.jalvolor.flit.core.model

import org.joda.time.LocalDateTime

enum class DiaSemana(val numero: Int, val isoNumero: Int) {
    DOMINGO(1, 7),
    SEGUNDA(2, 1),
    TERCA(3, 2),
    QUARTA(4, 3),
    QUINTA(5, 4),
    SEXTA(6, 5),
    SABADO(7, 6);

    companion object {

        fun defaultDiasSemana(): List<DiaSemana> {
            return mutableListOf(SEGUNDA, TERCA, QUARTA, QUINTA, SEXTA)
        }

        fun convert(dias: List<String>): List<DiaSemana> {
            // valueOf throws IllegalArgumentException for any name that is not a constant.
            return dias.map { valueOf(it) }
        }

        private fun porDia(diaSemana: Int): DiaSemana {
            return values().firstOrNull { it.numero == diaSemana } ?: DOMINGO
        }

        fun getDiaAtual(): DiaSemana {
            // For example, a Joda dayOfWeek of 3 matches QUARTA.
            return values().firstOrNull{ it.isoNumero == LocalDateTime().dayOfWeek} ?: DOMINGO
        }

        fun byIso(dia: Int): DiaSemana? {
            // Returns null for values outside 1..7.
            return values().firstOrNull{ it.isoNumero == dia }
        }
    }
}
