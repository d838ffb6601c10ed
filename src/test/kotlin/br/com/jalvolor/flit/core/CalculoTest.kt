/*
 * Robolectric tests of the worked-time calculation, per-day grouping of punches, punch-type and
 * weekday lookups, journey labels and state codes. Fixed instants start from yesterday at 08:00,
 * so none falls under the rule for today unless it is built from LocalDate.now().
 */
package br.com.jalvolor.flit.core

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import br.com.jalvolor.flit.core.model.*
import br.com.jalvolor.flit.core.utils.EstadoUtils
import kotlinx.coroutines.runBlocking
import org.joda.time.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalculoTest {
    /**
     * Yesterday at 08:00. An unpaired punch on this day adds nothing.
     */
    private val dia = LocalDate.now().minusDays(1).toLocalDateTime(LocalTime(8, 0))

    /**
     * Only the time matters, so each punch gets an empty location and a user with an id only.
     */
    private fun marcacoes(vararg d: LocalDateTime) = d.map { Marcacao(dataHora = it, localizacao = Localizacao.defaulEmpty(), usuario = UsuarioExterno.somenteId("u")) }

    private fun calcular(vararg d: LocalDateTime) = runBlocking { CalculoTempoTrabalhado().setMarcacoes(marcacoes(*d)).calcular() }

    /** Worked time of pairs in any order, days newest first, punch type, weekday, journey labels. */
    @Test
    fun tempoTrabalhadoEJornada() {
        // Sorted, the punches are 08:00-12:00 (4h) and 13:00-16:45 (3h45), 7:45 in total, whatever
        // the input order.
        assertEquals(LocalTime(7, 45), calcular(dia.plusHours(5), dia, dia.plusHours(4), dia.plusHours(8).plusMinutes(45)))
        val dias = MarcacoesDia.convert(marcacoes(dia.plusHours(4), dia.plusDays(1), dia))
        assertEquals(listOf(dia.toLocalDate().plusDays(1), dia.toLocalDate()), dias.map { it.data })
        // Within a day the punches come oldest first, even though the input had 12:00 before
        // 08:00.
        assertEquals(listOf(dia, dia.plusHours(4)), dias[1].marcacoes.map { it.dataHora })
        assertEquals(listOf(TipoMarcacao.ENTRADA, TipoMarcacao.SAIDA), listOf(TipoMarcacao.valueOf(2), TipoMarcacao.valueOf(3)))
        assertEquals(listOf(DiaSemana.DOMINGO, null), listOf(DiaSemana.byIso(7), DiaSemana.byIso(8)))
        assertEquals(listOf(DiaSemana.SEXTA), DiaSemana.convert(listOf("SEXTA")))
        val f = Fragment()
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager.beginTransaction().add(f, "j").commitNow()
        // The status and description pairs for 0, 1 and 4 punches.
        assertEquals(listOf("Jornada não iniciada", "Aguardando marcações", "Jornada ativa", "Uma marcação realizada", "Jornada em pausa", "4 marcações realizadas"),
            listOf(0, 1, 4).flatMap { JornadaTrabalho(f, it).run { listOf(status, descricao) } })
        assertFalse(JornadaTrabalho(f, 0).iniciada)
    }

    /** Rule: an odd punch counts up to now only when it is today's. */
    @Test
    fun marcacaoImparContaAteAgoraSoHoje() {
        // The third punch at 13:00 yesterday stays open and adds nothing: 08:00-12:00 gives 4:00.
        assertEquals(LocalTime(4, 0), calcular(dia, dia.plusHours(4), dia.plusHours(5)))
        // The lower bound is cut to the minute because the result is a time of day. A single punch
        // at midnight today counts up to now.
        val antes = LocalTime.now().withSecondOfMinute(0).withMillisOfSecond(0)
        val tempo = calcular(LocalDate.now().toLocalDateTime(LocalTime.MIDNIGHT))
        assertTrue(tempo in antes..LocalTime.now())
    }

    /** Rule: EstadoUtils.getSigla of a name, a code, an unknown name. */
    @Test
    fun siglaDoEstado() {
        // Accents and the leading space are ignored, a code passes through, and an unknown name
        // comes back unchanged.
        assertEquals(listOf("SP", "SP", "RS", "Texas"), listOf("São Paulo", "SP", " rio grande do sul", "Texas").map(EstadoUtils::getSigla))
    }
}
