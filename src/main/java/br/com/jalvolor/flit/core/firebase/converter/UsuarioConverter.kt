/*
 * Reads user data out of a Firestore snapshot. of builds a UsuarioExterno from top-level strings,
 * document references and the nested parametros map. getToken, getMarcaPonto and getStatus each
 * read one further value from the same kind of snapshot when asked. Absent values fall back to an
 * empty string, 0, false or, for marca_ponto_flit, true, rather than null.
 */
package br.com.jalvolor.flit.core.firebase.converter

import br.com.jalvolor.flit.core.extension.getMapSafe
import br.com.jalvolor.flit.core.extension.getStringSafe
import br.com.jalvolor.flit.core.firebase.DocumentConverter
import br.com.jalvolor.flit.core.model.StatusUsuario
import br.com.jalvolor.flit.core.model.Usuario
import br.com.jalvolor.flit.core.model.UsuarioExterno
import com.google.firebase.firestore.DocumentSnapshot

class UsuarioConverter : DocumentConverter<Usuario, DocumentSnapshot> {

    override fun of(document: DocumentSnapshot): Usuario {
        val parametros = document.getMapSafe<String, Any>(FIELD_PARAMETROS)

        val id: String = document.id
        val nome: String = document.getStringSafe(FIELD_NOME)
        val nomeCompleto: String = document.getStringSafe(FIELD_NOME_COMPLETO)
        val avatarUrl: String = document.getStringSafe(FIELD_AVATAR_URL)
        val email: String = document.getStringSafe(FIELD_EMAIL)
        val pis: String = document.getStringSafe(FIELD_PIS)
        // pin is stored as a Long; toInt() keeps only its low 32 bits, and a missing pin becomes
        // 0.
        val pin: Int = document.getLong(FIELD_PIN)?.toInt() ?: 0

        // Only the referenced document's id is kept; an absent reference gives an empty string.
        val contaId = document.getDocumentReference(FIELD_CONTA_REF)?.id ?: ""
        val empresaId = document.getDocumentReference(FIELD_EMPRESA_REF)?.id ?: ""
        val perimetroId = document.getDocumentReference(FIELD_PERIMETRO_REF)?.id ?: ""

        // Both facial-recognition flags read false when missing or not booleans.
        val reconhecimentoFacial = parametros[FIELD_RECONHECIMENTO_FACIAL] as? Boolean ?: false
        val reconhecimentoFacialObrigatorio = parametros[FIELD_RECONHECIMENTO_FACIAL_OBRIGATORIO] as? Boolean ?: false

        // Arguments are positional, so their order must match the UsuarioExterno constructor; pis
        // comes before email here, the reverse of the order they are read above.
        return UsuarioExterno(
            id,
            nome,
            nomeCompleto,
            pis,
            email,
            avatarUrl,
            pin,
            empresaId,
            contaId,
            perimetroId,
            reconhecimentoFacial,
            reconhecimentoFacialObrigatorio
        )
    }

    fun getToken(document: DocumentSnapshot): String {
        // The token is the android entry of the token_notificacao map; an absent or non-string
        // entry gives an empty string.
        return document.getMapSafe<String, Any>(FIELD_TOKEN_NOTIFICACAO)[FIELD_OS] as? String ?: ""
    }

    fun getMarcaPonto(document: DocumentSnapshot): Boolean {
        // Unlike the facial-recognition flags, marca_ponto_flit defaults to true when it is
        // missing or not a boolean.
        return document.getMapSafe<String, Any>(FIELD_PARAMETROS)[FIELD_MARCA_PONTO] as? Boolean ?: true
    }

    fun getStatus(document: DocumentSnapshot): StatusUsuario {
        // The raw status string goes to StatusUsuario.fromKey, which decides how unknown or empty
        // keys are mapped.
        return StatusUsuario.fromKey(document.getStringSafe(FIELD_STATUS))
    }

    companion object {
        private const val FIELD_NOME = "nome"
        private const val FIELD_NOME_COMPLETO = "nomeCompleto"
        private const val FIELD_AVATAR_URL = "avatarUrl"
        private const val FIELD_EMAIL = "email"
        private const val FIELD_PIS = "pis"
        /**
         * The public constants are the keys other code may refer to; the private ones are read
         * only inside this class.
         */
        const val FIELD_PIN = "pin"
        private const val FIELD_MARCA_PONTO = "marca_ponto_flit"
        const val FIELD_STATUS = "status"
        private const val FIELD_PARAMETROS = "parametros"
        private const val FIELD_OS = "android"

        const val FIELD_EMPRESA_REF = "empresa_ref"
        const val FIELD_CONTA_REF = "conta_ref"
        const val FIELD_PERIMETRO_REF = "perimetro_ref"

        const val FIELD_RECONHECIMENTO_FACIAL = "reconhecimento_facial"
        const val FIELD_RECONHECIMENTO_FACIAL_OBRIGATORIO = "reconhecimento_facial_obrigatorio"

        const val FIELD_TOKEN_NOTIFICACAO = "token_notificacao"
    }
}
