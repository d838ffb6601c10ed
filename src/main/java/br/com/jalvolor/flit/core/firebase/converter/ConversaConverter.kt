/*
 * Turns Firestore conversation documents into Conversa objects and back. of matches the stored
 * member ids against an already loaded list of Usuario and picks the member who is not the
 * logged-in user. toMap builds the map for a new conversation, with both member ids and a creation
 * time set by the server. ofMembros reads only the raw id list.
 */
package br.com.jalvolor.flit.core.firebase.converter

import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.extension.getDateTimeSafe
import br.com.jalvolor.flit.core.extension.getListSafe
import br.com.jalvolor.flit.core.extension.getStringSafe
import br.com.jalvolor.flit.core.firebase.DocumentMapConverter
import br.com.jalvolor.flit.core.model.Conversa
import br.com.jalvolor.flit.core.model.Usuario
import br.com.jalvolor.flit.core.utils.trueTimeDate
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue

class ConversaConverter : DocumentMapConverter<Conversa> {

    /**
     * Members not found in usuarios are dropped, so membros can be shorter than the stored
     * membros list. usuario is null when the logged-in user is the only member found.
     */
    fun of(document: DocumentSnapshot, usuarios: List<Usuario>, usuarioContextId : String): Conversa {
        val membros = document.getListSafe<String>(FIELD_MEMBROS)
        // The order of usuariosMembros follows usuarios, not the stored list, so membros [b, a]
        // with usuarios [a, b] gives [a, b].
        val usuariosMembros = usuarios.filter { membros.contains(it.id) }
        // The other member of the conversation, not the logged-in user
        val usuario = usuariosMembros.firstOrNull { it.id != usuarioContextId }
        // distinct drops a repeated id when usuarios holds the same user twice.
        val membrosId = usuariosMembros.map { it.id }.distinct()

        return Conversa(
            id = document.id,
            ativo = document.getBoolean(FIELD_ATIVO) ?: false,
            titulo = document.getStringSafe(FIELD_TITULO),
            mensagemExibicao = document.getStringSafe(FIELD_MENSAGEM_EXIBICAO),
            dataUltimaMensagem = document.getDateTimeSafe(FIELD_DATA_ULTIMA_MENSAGEM),
            usuario = usuario,
            membros = membrosId,
            dataCriacao = document.getDateTimeSafe(FIELD_DATA_CRIACAO)
        )
    }

    override suspend fun toMap(value: Conversa?): Map<String, Any> {
        // A null conversation gives an empty map.
        return value?.let {
            mapOf(
                FIELD_ATIVO to it.ativo,
                FIELD_TITULO to it.titulo,
                FIELD_DATA_CRIACAO to FieldValue.serverTimestamp(),
                FIELD_DATA_ULTIMA_MENSAGEM to trueTimeDate(),
                FIELD_MENSAGEM_EXIBICAO to "",
                FIELD_MEMBROS to listOf(
                    value.usuario?.id,
                    UsuarioContext.getInstance().id
                )
            )
        } ?: emptyMap()
    }

    fun ofMembros(document: DocumentSnapshot): List<String> {
        return document.getListSafe(FIELD_MEMBROS)
    }

    companion object {
        const val FIELD_ATIVO = "ativo"
        const val FIELD_TITULO = "titulo"
        const val FIELD_MEMBROS = "membros"
        const val FIELD_DATA_CRIACAO = "data_criacao"
        const val FIELD_DATA_ULTIMA_MENSAGEM = "data_ultima_mensagem"
        const val FIELD_MENSAGEM_EXIBICAO = "mensagem_exibicao"
    }
}
