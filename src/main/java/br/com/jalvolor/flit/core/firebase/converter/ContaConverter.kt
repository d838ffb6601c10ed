/*
 * Turns a Firestore account document into a Conta. It carries the document id, the
 * facial-recognition flag of the newest license, and whether the compensation-regime parameter
 * equals BANCO_HORAS.
 */
package br.com.jalvolor.flit.core.firebase.converter

import br.com.jalvolor.flit.core.extension.getListSafe
import br.com.jalvolor.flit.core.extension.getMapSafe
import br.com.jalvolor.flit.core.firebase.DocumentConverter
import br.com.jalvolor.flit.core.model.Conta
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import java.util.Locale

class ContaConverter : DocumentConverter<Conta, DocumentSnapshot> {
    companion object {
        private const val FIELD_PARAMETROS = "parametros"
        private const val FIELD_LICENCAS = "licencas"
        private const val FIELD_RECONHECIMENTO_FACIAL = "reconhecimento_facial"
        private const val FIELD_TIPO_REGIME_COMPENSACAO = "regime_compensacao"
        private const val BANCO_HORAS = "BANCO DE HORAS"
        private const val FIELD_DATA = "data"

        @JvmStatic
        fun toLicencaAtual(document: DocumentSnapshot): Map<String, Any> {
            // Entries whose data field is missing or not a Timestamp sort as null, which
            // sortedByDescending places last. An empty list yields an empty map.
            return document.getListSafe<Map<String, Any>>(FIELD_LICENCAS)
                .sortedByDescending { it[FIELD_DATA] as? Timestamp }
                .firstOrNull() ?: mapOf()
        }
    }

    override fun of(document: DocumentSnapshot): Conta {
        val parametros = document.getMapSafe<String, Any>(FIELD_PARAMETROS)
        // A license without a Boolean reconhecimento_facial value counts as false.
        val isReconhecimentoFacial =
            (toLicencaAtual(document)[FIELD_RECONHECIMENTO_FACIAL] as? Boolean) ?: false
        // The value is upper-cased with the device locale, so "banco de horas" matches. A missing
        // or non-string value becomes empty and gives false.
        val utilizaBancoHoras = ((parametros[FIELD_TIPO_REGIME_COMPENSACAO] as? String)
            ?: "").toUpperCase(Locale.getDefault()) == BANCO_HORAS

        return Conta(
            document.id,
            isReconhecimentoFacial,
            utilizaBancoHoras
        )
    }
}
