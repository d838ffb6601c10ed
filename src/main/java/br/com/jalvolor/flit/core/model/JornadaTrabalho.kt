package br.com.jalvolor.flit.core.model

import androidx.fragment.app.Fragment
import br.com.jalvolor.flit.core.R

/**
 * This [JornadaTrabalho] represents somethings that are started and paused, this started can be pause as many times as you want.
 *
 * @param quantidadeMarcacoes number of marks of this session
 *
 */

class JornadaTrabalho(private val fragment: Fragment,
                           private val quantidadeMarcacoes: Int) {
    /**
     * Declared before descricao and status because their initializers read it in declaration
     * order.
     */
    val iniciada = quantidadeMarcacoes > 0
    /**
     * Resolved once at construction. getString needs the fragment to be attached at that moment.
     */
    val descricao = getMensagemDefault()
    val status: String = getStatusDefault()


    private fun getStatusDefault(): String {
        if (!iniciada) return fragment.getString(R.string.jornada_trabalhado_nao_iniciada_status_label)
        // An odd count means active and an even count means paused: 1 mark is active, 2 is paused,
        // 3 is active.
        return if ((quantidadeMarcacoes % 2) == 0) fragment.getString(R.string.jornada_trabalhado_em_pausa_status_label)
        else fragment.getString(R.string.jornada_trabalhado_ativa_status_label)
    }

    private fun getMensagemDefault(): String {
        if (!iniciada) return fragment.getString(R.string.aguardando_marcacoes_descricao_label)
        if (quantidadeMarcacoes == 1) return fragment.getString(R.string.uma_marcacao_realizada_descricao_label)
        return fragment.getString(R.string.mais_uma_marcacao_realizada_descricao_label, quantidadeMarcacoes.toString())
    }
}
