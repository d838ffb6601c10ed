/*
 * Defines the shape of a chat message and its delivery status, and parses status and type strings.
 * Both parsers upper-case their input and fall back to a default instead of failing on unknown
 * values.
 */
package br.com.jalvolor.flit.core.model

import android.os.Bundle
import android.os.Parcelable

import org.joda.time.LocalDateTime

interface Mensagem : Identifiable, Parcelable {

    enum class StatusEnvio {

        LOCAL,
        SERVIDOR,
        ENTREGUE,
        LIDO;

        companion object {

            // status desconhecido vira LOCAL; LOCAL já enviado vira SERVIDOR
            fun of(value: String, enviado: Boolean): StatusEnvio {
                // For example, "lido" gives LIDO, while "xyz" with enviado true first becomes
                // LOCAL and then SERVIDOR.
                var statusEnvio = values()
                        .find { it.name == value.toUpperCase() } ?: LOCAL
                if (statusEnvio == LOCAL && enviado) {
                    statusEnvio = SERVIDOR
                }
                return statusEnvio
            }

        }

    }

    override val id: String
    val uploadPendente: Boolean
    val conversaId: String
    val usuarioEnvioId: String
    val tipo: Tipo
    val mensagem: String
    val data: LocalDateTime
    val usuarioLocal: Boolean
    val metadata: Bundle
    val status: StatusEnvio
    val historicoStatus: Map<StatusEnvio, Map<String, LocalDateTime>>

    val isEntregueOuLido: Boolean
        get() = status == StatusEnvio.ENTREGUE || status == StatusEnvio.LIDO

    enum class Tipo {

        TEXTO,
        AUDIO;

        companion object {

            fun of(value: String): Tipo {
                // Matching is case-insensitive, so "audio" gives AUDIO, and unknown or empty
                // strings give TEXTO.
                return values().find { it.name == value.toUpperCase() } ?: TEXTO
            }

        }

    }

}
