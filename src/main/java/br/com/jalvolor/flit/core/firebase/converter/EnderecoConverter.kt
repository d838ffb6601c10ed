/*
 * Converts between an address submap stored in Firestore and Endereco, using the same seven keys
 * in both directions.
 */
package br.com.jalvolor.flit.core.firebase.converter

import br.com.jalvolor.flit.core.model.Endereco

class EnderecoConverter {
    /**
     * A null map gives null. Each key that is missing or not a String becomes an empty string, so
     * no field of the result is null.
     */
    fun of(map: Map<String, Any?>?): Endereco? = map?.run {

        Endereco(
            logradouroCompleto = this[FIELD_LOGRADOURO] as? String ?: "",
            numero = this[FIELD_NUMERO] as? String ?: "",
            bairro = this[FIELD_BAIRRO] as? String ?: "",
            cidade = this[FIELD_CIDADE] as? String ?: "",
            cep = this[FIELD_CEP] as? String ?: "",
            estadoCompleto = this[FIELD_ESTADO] as? String ?: "",
            pais = this[FIELD_PAIS] as? String ?: ""
        )
    }

    fun toMap(endereco: Endereco?): Map<String, Any?>? {
        // A null address gives null rather than an empty map.
        return endereco?.let {
            mapOf(
                FIELD_BAIRRO to it.bairro,
                FIELD_CIDADE to it.cidade,
                FIELD_CEP to it.cep,
                FIELD_ESTADO to it.estado,
                FIELD_PAIS to it.pais,
                FIELD_LOGRADOURO to it.logradouro,
                FIELD_NUMERO to it.numero
            )
        }
    }

    companion object {
        const val FIELD_BAIRRO = "bairro"
        const val FIELD_CIDADE = "cidade"
        const val FIELD_CEP = "cep"
        const val FIELD_ESTADO = "estado"
        const val FIELD_PAIS = "pais"
        const val FIELD_LOGRADOURO = "logradouro"
        const val FIELD_NUMERO = "numero"
    }
}
