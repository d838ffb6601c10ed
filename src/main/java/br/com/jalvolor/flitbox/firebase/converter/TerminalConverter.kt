/*
 * Finds a device document by its authentication id, follows its account and company references,
 * and builds a UsuarioLocal describing the terminal. The suspend function `of` awaits the device
 * query first, then reads the account and the company one after the other. It returns null as soon
 * as any step yields nothing or a document fails isValidAndExists. Device settings come from the
 * nested parametros and endereco maps, each with a default when a value is absent or of the wrong
 * type. consultaMap is independent of `of` and only pairs a cnpj and pin under their field names.
 */
package br.com.jalvolor.flitbox.firebase.converter

import br.com.jalvolor.flit.core.extension.convert
import br.com.jalvolor.flit.core.extension.firstSafe
import br.com.jalvolor.flit.core.extension.await
import br.com.jalvolor.flit.core.extension.getMapSafe
import br.com.jalvolor.flit.core.extension.getStringSafe
import br.com.jalvolor.flit.core.extension.isValidAndExists
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.firebase.converter.ContaConverter
import br.com.jalvolor.flit.core.firebase.converter.EmpresaConverter
import br.com.jalvolor.flit.core.model.Conta
import br.com.jalvolor.flit.core.model.Empresa
import br.com.jalvolor.flit.core.model.Perimetro
import br.com.jalvolor.flit.core.model.StatusUsuario
import br.com.jalvolor.flit.core.model.UsuarioLocal

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot

class TerminalConverter {

    companion object {
        private const val FIELD_ENDERECO = "endereco"
        private const val FIELD_LATITUDE = "latitude"
        private const val FIELD_LONGITUDE = "longitude"
        private const val FIELD_PARAMETROS = "parametros"
        private const val FIELD_UTILIZAR_GPS = "utilizar_endereco_gps"
        private const val FIELD_OCULTAR_DIGITACAO_PIN = "ocultar_digitacao_pin"
        private const val FIELD_AUTENTICACAO_ID = "autenticacao_id"
        private const val FIELD_CNPJ = "cnpj"
        private const val FIELD_PIN = "pin"
        private const val FIELD_DESCRICAO = "descricao"
        private const val FIELD_LOCALIZACAO = "localizacao"
        private const val FIELD_MODO_ESPERA_MINUTOS = "modo_espera_minutos"
    }

    /**
     * The two keys are distinct constants, so the map always holds exactly two entries.
     */
    fun consultaMap(cnpj: String, pin: String): Map<String, String> {
        return mapOf(
            FIELD_CNPJ to cnpj,
            FIELD_PIN to pin
        )
    }

    /**
     * Only the document returned by firstSafe is used, even if several devices share the same
     * autenticacao_id.
     */
    suspend fun of(id: String): UsuarioLocal? {
        val querySnapshot: QuerySnapshot =
            FirebaseCollection.dispositivos().whereEqualTo(FIELD_AUTENTICACAO_ID, id).get()
                .await() ?: return null

        val dispositivo: DocumentSnapshot = querySnapshot.firstSafe() ?: return null
        if (!dispositivo.isValidAndExists()) return null

        // A missing conta_ref or empresa_ref field makes getDocumentReference return null, which
        // ends the lookup with null before the company is read.
        val contaSnapshot: DocumentSnapshot = dispositivo.getDocumentReference("conta_ref")?.get()?.await() ?: return null
        if (!contaSnapshot.isValidAndExists()) return null

        val empresaSnapshot: DocumentSnapshot = dispositivo.getDocumentReference("empresa_ref")?.get()?.await() ?: return null
        if (!empresaSnapshot.isValidAndExists()) return null

        val parametros: Map<String, Any> = dispositivo.getMapSafe(FIELD_PARAMETROS)

        val conta: Conta = contaSnapshot.convert(ContaConverter::class.java)
        val empresa: Empresa = empresaSnapshot.convert(EmpresaConverter::class.java)

        val endereco: Map<String, Any> = dispositivo.getMapSafe(FIELD_ENDERECO)
        // Missing or non-numeric coordinates become 0.0, which the perimeter check below treats as
        // unset.
        val latitude: Double = (endereco[FIELD_LATITUDE] as? Number)?.toDouble() ?: 0.0
        val longitude: Double = (endereco[FIELD_LONGITUDE] as? Number)?.toDouble() ?: 0.0

        // Both coordinates must be nonzero for an active perimeter with the fixed 10.0 value. For
        // example, latitude -23.5 with longitude 0.0 still yields Perimetro.inativo().
        val perimetro: Perimetro = when {
            latitude != 0.0 && longitude != 0.0 -> Perimetro("", latitude, longitude, 10.0, true)
            else -> Perimetro.inativo()
        }

        val utilizarEnderecoGps: Boolean = parametros[FIELD_UTILIZAR_GPS] as? Boolean ?: false
        val ocultarDigitacaoPin: Boolean = parametros[FIELD_OCULTAR_DIGITACAO_PIN] as? Boolean ?: false
        // pontoFixo ends up true whenever utilizar_endereco_gps is false, absent or not a Boolean.
        val modoRede: Boolean = !utilizarEnderecoGps
        // A missing or zero wait time falls back to 15 minutes
        val modoEsperaMinutos: Number = parametros[FIELD_MODO_ESPERA_MINUTOS] as? Number ?: 15
        // toInt truncates, so a stored 0.5 also counts as zero and becomes 15, while 30 passes
        // through unchanged.
        val modoEsperaMinutosFinal: Number = if(modoEsperaMinutos.toInt() == 0) 15 else modoEsperaMinutos

        // Fields not taken from the device are filled with empty strings, -1 and false.
        // marcarPonto, autenticado and status ATIVO are set for every terminal returned.
        return UsuarioLocal(
            dispositivo.id,
            dispositivo.getStringSafe(FIELD_LOCALIZACAO),
            dispositivo.getStringSafe(FIELD_DESCRICAO),
            "",
            "",
            "",
            -1,
            empresa.id,
            conta.id,
            "",
            false,
            false,
            marcarPonto = true,
            autenticado = true,
            conta = conta,
            empresa = empresa,
            tokenNotificacao = "",
            perimetro = perimetro,
            status = StatusUsuario.ATIVO,
            pontoFixo = modoRede,
            modoEsperaMinutos = modoEsperaMinutosFinal.toInt(),
            ocultarDigitacaoPin = ocultarDigitacaoPin
        )
    }

}
