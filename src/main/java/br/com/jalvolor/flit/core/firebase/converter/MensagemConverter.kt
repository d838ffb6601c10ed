/*
 * Translates chat messages between Firestore documents and the Mensagem model. of reads a snapshot
 * and, going by the stored tipo, builds a MensagemTexto or a MensagemAudio. For audio it fills the
 * metadata Bundle from the nested arquivo map through MensagemAudioMetadata. toMap goes the other
 * way for a full write, and the two toMapAtualizacao methods give maps that name a single field
 * each. The FIELD_ constants are the key names both directions share, so renaming one changes the
 * stored schema.
 */
package br.com.jalvolor.flit.core.firebase.converter

import android.os.Bundle
import br.com.jalvolor.flit.core.extension.getDateTimeSafe
import br.com.jalvolor.flit.core.extension.getMapSafe
import br.com.jalvolor.flit.core.extension.getStringSafe
import br.com.jalvolor.flit.core.model.Conversa
import br.com.jalvolor.flit.core.model.Mensagem
import br.com.jalvolor.flit.core.model.MensagemAudio
import br.com.jalvolor.flit.core.model.MensagemTexto
import br.com.jalvolor.flit.core.model.Usuario
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue

class MensagemConverter {

    /**
     * conversaId comes from the caller, not from the document, and usuario only decides whether
     * the message counts as sent by the local user.
     */
    fun of(
        document: DocumentSnapshot,
        usuario: Usuario,
        conversaId: String
    ): Mensagem {
        val tipo = Mensagem.Tipo.of(document.getStringSafe(FIELD_TIPO))

        val id = document.id
        val data = document.getDateTimeSafe(FIELD_DATA_LOCAL)
        val mensagem = document.getStringSafe(FIELD_MENSAGEM)
        // The second argument is true once the snapshot has no local writes waiting for the
        // server, so a message still only in the local cache is read with it false.
        val status = Mensagem.StatusEnvio.of(
            document.getStringSafe(FIELD_STATUS),
            !document.metadata.hasPendingWrites()
        )

        // A missing or null flag reads as false; only a stored true marks the upload as pending.
        val uploadPendente = document.getBoolean(FIELD_ARQUIVO_UPLOAD_PENDENTE) == true
        val arquivo = document.getMapSafe<String, Any>(FIELD_ARQUIVO)

        val usuarioEnvioId = document.getStringSafe(FIELD_ENVIADO_POR)
        // For example, a sender id of "a" and a usuario.id of "a" give usuarioLocal true; any
        // other pair gives false.
        val usuarioEnvio = usuario.id == usuarioEnvioId

        return when (tipo) {

            Mensagem.Tipo.TEXTO -> MensagemTexto(
                id = id,
                conversaId = conversaId,
                mensagem = mensagem,
                data = data,
                usuarioEnvioId = usuarioEnvioId,
                usuarioLocal = usuarioEnvio,
                status = status
            )

            Mensagem.Tipo.AUDIO -> MensagemAudio(
                id = id,
                conversaId = conversaId,
                mensagem = mensagem,
                data = data,
                usuarioEnvioId = usuarioEnvioId,
                usuarioLocal = usuarioEnvio,
                uploadPendente = uploadPendente,
                status = status
            ).also {
                // The Bundle keys differ from the Firestore keys inside arquivo, so readers of
                // metadata must use tipo_audio, tamanho_audio, path_audio and tempo_audio.
                val converterAudio = MensagemAudioMetadata()
                it.metadata.putAll(converterAudio.of(arquivo))
            }

        }

    }

    fun toMap(mensagem: Mensagem, conversa: Conversa): Map<String, Any?> {
        // Only audio messages carry file details; every other type writes an empty arquivo map.
        val arquivo = when(mensagem) {
            is MensagemAudio -> MensagemAudioMetadata().toMap(mensagem)
            else -> emptyMap()
        }

        return mapOf(
            FIELD_DATA to FieldValue.serverTimestamp(),
            FIELD_DATA_LOCAL to mensagem.data.toDate(),
            FIELD_ARQUIVO_UPLOAD_PENDENTE to mensagem.uploadPendente,
            FIELD_ENVIADO_POR to mensagem.usuarioEnvioId,
            FIELD_ENVIADO_PARA to conversa.membros,

            FIELD_MENSAGEM to mensagem.mensagem,
            FIELD_ARQUIVO to arquivo,

            FIELD_STATUS to mensagem.status.name,
            FIELD_TIPO to mensagem.tipo.name
        )
    }

    /**
     * Single-key map that sets upload_pendente to false and names no other field.
     */
    fun toMapAtualizacaoPendente() = mapOf(
        FIELD_ARQUIVO_UPLOAD_PENDENTE to false
    )

    /**
     * Single-key map setting status to the ENTREGUE name, the same string form that toMap writes.
     */
    fun toMapAtualizacaoEntregue() = mapOf(
        FIELD_STATUS to Mensagem.StatusEnvio.ENTREGUE.name,
    )

    class MensagemAudioMetadata {
        // Absent or wrongly typed entries fall back to defaults: type "mp3", size 0, empty path
        // and duration "00:00". The size is accepted only as a Long, the type Firestore returns
        // for stored integers.
        fun of(map: Map<String, Any>) = Bundle().apply {
            putString(
                "tipo_audio", map[FIELD_ARQUIVO_TIPO] as? String ?: "mp3"
            )
            putLong(
                "tamanho_audio", map[FIELD_ARQUIVO_TAMANHO] as? Long ?: 0
            )
            putString(
                "path_audio", map[FIELD_ARQUIVO_URI] as? String ?: ""
            )
            putString(
                "tempo_audio", map[TEMPO_AUDIO] as? String ?: "00:00"
            )
        }

        fun toMap(mensagem: MensagemAudio): Map<String, Any?> = mapOf(
            FIELD_ARQUIVO_TIPO to mensagem.tipoAudio,
            FIELD_ARQUIVO_TAMANHO to mensagem.tamanhoAudio,
            TEMPO_AUDIO to mensagem.tempoAudio,
            FIELD_ARQUIVO_URI to mensagem.uriAudio
        )

        companion object {
            private const val TEMPO_AUDIO = "tempo_audio"
        }

    }

    companion object {
        const val FIELD_ENVIADO_PARA = "enviado_para"
        const val FIELD_ENVIADO_POR = "enviado_por"
        const val FIELD_DATA = "data"
        const val FIELD_DATA_LOCAL = "data_local"
        const val FIELD_MENSAGEM = "mensagem"
        const val FIELD_TIPO = "tipo"
        const val FIELD_STATUS = "status"
        const val FIELD_ARQUIVO = "arquivo"
        /**
         * Same string as FIELD_TIPO, but it is used only inside the nested arquivo map, so the two
         * keys never collide.
         */
        const val FIELD_ARQUIVO_TIPO = "tipo"
        const val FIELD_ARQUIVO_TAMANHO = "tamanho"
        const val FIELD_ARQUIVO_URI = "uri"
        const val FIELD_ARQUIVO_UPLOAD_PENDENTE = "upload_pendente"
    }

}
