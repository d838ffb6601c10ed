/*
 * Reads a company document from Firestore into Empresa. The localizacao submap goes to
 * LocalizacaoConverter, and the photo permission comes from the parametros submap.
 */
package br.com.jalvolor.flit.core.firebase.converter

import br.com.jalvolor.flit.core.AppConf
import br.com.jalvolor.flit.core.extension.getMapSafe
import br.com.jalvolor.flit.core.extension.getStringSafe
import br.com.jalvolor.flit.core.firebase.DocumentConverter
import br.com.jalvolor.flit.core.model.Empresa
import com.google.firebase.firestore.DocumentSnapshot

class EmpresaConverter : DocumentConverter<Empresa, DocumentSnapshot> {

    /**
     * The key is chosen once per converter instance from AppConf, so the tab build and the regular
     * build read separate permissions from the same parametros map.
     */
    private val fieldFotografar = if (AppConf.data.isFlitTab) {
            "permitir_fotografar_flit_tab"
        } else {
            "permitir_fotografar_flit"
        }

    override fun of(document: DocumentSnapshot): Empresa {
        val localizacaoMap = document.getMapSafe<String, Any>(FIELD_LOCALIZACAO)
        val parametros = document.getMapSafe<String, Any>(FIELD_PARAMETROS)

        return Empresa(
            id = document.id,
            cnpj = document.getStringSafe(FIELD_CNPJ),
            localizacao = LocalizacaoConverter().of(localizacaoMap),
            fantasia = document.getStringSafe(FIELD_FANTASIA),
            razao = document.getStringSafe(FIELD_RAZAO),
            fotografar = parametros[fieldFotografar] as? Boolean ?: true
        )
    }

    companion object {
        private const val FIELD_LOCALIZACAO = "localizacao"
        private const val FIELD_PARAMETROS = "parametros"
        private const val FIELD_FANTASIA = "fantasia"
        private const val FIELD_RAZAO = "razao"
        private const val FIELD_CNPJ = "cnpj"
    }
}
