package br.com.jalvolor.flit.core.utils

import java.text.Normalizer

object EstadoUtils {

    private val siglas = mapOf(
        "acre" to "AC", "alagoas" to "AL", "amapa" to "AP", "amazonas" to "AM", "bahia" to "BA",
        "ceara" to "CE", "distrito federal" to "DF", "espirito santo" to "ES", "goias" to "GO",
        "maranhao" to "MA", "mato grosso" to "MT", "mato grosso do sul" to "MS", "minas gerais" to "MG",
        "para" to "PA", "paraiba" to "PB", "parana" to "PR", "pernambuco" to "PE", "piaui" to "PI",
        "rio de janeiro" to "RJ", "rio grande do norte" to "RN", "rio grande do sul" to "RS",
        "rondonia" to "RO", "roraima" to "RR", "santa catarina" to "SC", "sao paulo" to "SP",
        "sergipe" to "SE", "tocantins" to "TO"
    )

    /**
     * Sigla do estado pelo nome completo ("São Paulo" -> "SP"); uma sigla ja salva volta igual, e
     * um nome desconhecido volta como veio.
     */
    fun getSigla(nome: String): String {
        val chave = Normalizer.normalize(nome.trim(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "")
            .lowercase()
        return siglas[chave] ?: nome
    }
}
