/*
 * Punch types, each with an icon resource and a label.
 */
package br.com.jalvolor.flit.core.model

import br.com.jalvolor.flit.core.R

enum class TipoMarcacao(val resource: Int, val descricao: String) {

    ENTRADA(R.drawable.ic_ponto_entrada, "entrada"),
    SAIDA(R.drawable.ic_ponto_saida, "saída");

    companion object {

        /**
         * Alternates by position: 0 and 2 give ENTRADA, 1 gives SAIDA, and -1 gives SAIDA because
         * -1 % 2 is -1.
         */
        @JvmStatic
        fun valueOf(position: Int) = if (position % 2 == 0) ENTRADA else SAIDA

    }

}
