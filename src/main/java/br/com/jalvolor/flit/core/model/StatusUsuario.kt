/*
 * User status, each value carrying a display key.
 */
package br.com.jalvolor.flit.core.model

enum class StatusUsuario(val key: String) {

    ATIVO("Ativo"),
    FERIAS("Férias"),
    AFASTADO("Afastado"),
    DEMITIDO("Demitido");

    companion object {

        /**
         * Matching is exact, so any key that doesn't match falls back to ATIVO.
         */
        fun fromKey(key: String) = StatusUsuario.values().firstOrNull { it.key == key } ?: ATIVO

    }

}
