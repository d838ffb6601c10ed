package br.com.jalvolor.flit.core.model

import br.com.jalvolor.flit.core.utils.DateUtils
import br.com.jalvolor.flit.core.utils.minTime

import org.joda.time.LocalTime

/**
 * Lembrete de marcacao no horario HH:mm dos dias ativos; alterado marca o que saveAll deve gravar.
 */
data class LembreteMarcacao(
    val id: String,
    val horario: String,
    val ativo: Boolean,
    val diasAtivos: List<DiaSemana>,
    var alterado: Boolean = false
) {
    // Horario invalido ordena como meia-noite
    val dataHora: LocalTime
        get() = try {
            DateUtils.hoursFormat.parseLocalTime(horario)
        } catch (e: IllegalArgumentException) {
            minTime()
        }
}
