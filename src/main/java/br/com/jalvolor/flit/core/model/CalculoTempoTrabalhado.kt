/*
 * Totals worked time by sorting clock marks, pairing them as in and out, and summing each pair's
 * minutes into a time of day. Load marks with setMarcacoes, which returns this instance, before
 * awaiting calcular.
 */
package br.com.jalvolor.flit.core.model

import br.com.jalvolor.flit.core.extension.isToday
import br.com.jalvolor.flit.core.extension.minutesBetween
import br.com.jalvolor.flit.core.utils.newDateTime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.joda.time.LocalTime

class CalculoTempoTrabalhado {

    private val mutableMarcacoes: MutableList<Marcacao> = mutableListOf()
    val marcacoes: List<Marcacao> = mutableMarcacoes

    suspend fun calcular(): LocalTime = withContext(Dispatchers.Default) {
        // LocalTime wraps at midnight, so a total past 24 hours rolls over.
        var output = LocalTime(LocalTime.MIDNIGHT)

        // Chunks of two pair each entry with the next exit; an odd final mark becomes a one-item
        // chunk.
        marcacoes.sortedBy { it.dataHora }.chunked(2).onEach { list ->
            when (list.size) {
                1 -> {
                    if (list[0].dataHora.isToday()) {
                        // Marcação de hoje ainda sem par: conta o tempo até o momento atual.
                        output = output.plusMinutes(list[0].dataHora.minutesBetween(newDateTime()))
                    }
                }
                2 -> {
                    output = output.plusMinutes(list[0].dataHora.minutesBetween(list[1].dataHora))
                }
            }
        }

        return@withContext output
    }

    fun setMarcacoes(marcacoes: List<Marcacao>) = apply {
        this.mutableMarcacoes.clear()
        this.mutableMarcacoes.addAll(marcacoes)
    }
}
