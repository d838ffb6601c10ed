/*
 * Models an audio chat message whose audio details are stored as keyed entries in the mutable
 * metadata Bundle and read through properties that fall back to defaults. The message is passed
 * across Android parcels. writeToParcel writes the fields in a fixed order, and
 * CREATOR.createFromParcel reads them back in that same order, so the two must always change
 * together. historicoStatus is flattened as a count, then for each status its name, a nested count
 * and key/date pairs.
 */
package br.com.jalvolor.flit.core.model

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import br.com.jalvolor.flit.core.firebase.Firestore
import br.com.jalvolor.flit.core.utils.trueTimeDate
import org.joda.time.LocalDateTime

/**
 * Classe que representa uma mensagem de audio.
 */
data class MensagemAudio(
    override val id: String = Firestore.newId(),
    override val conversaId: String,
    override val mensagem: String,
    override val data: LocalDateTime = LocalDateTime(trueTimeDate()),
    override val usuarioEnvioId: String,
    override val usuarioLocal: Boolean = true,
    override val uploadPendente: Boolean = true,
    override val status: Mensagem.StatusEnvio = Mensagem.StatusEnvio.LOCAL,
    override val historicoStatus: Map<Mensagem.StatusEnvio, Map<String, LocalDateTime>> = emptyMap(),
    override val metadata: Bundle = Bundle()
) : Mensagem {

    /**
     * Chaves relacionadas exclusivamente a [MensagemAudio] para injeção no [metadata]
     */
    companion object {
        /**
         * Keys under which the audio properties below store their values in metadata.
         */
        const val TEMPO_AUDIO: String = "tempo_audio"
        const val TIPO_AUDIO: String = "tipo_audio"
        const val PATH_AUDIO: String = "path_audio"
        const val TAMANHO_AUDIO: String = "tamanho_audio"

        /**
         * Fallbacks returned by the tempoAudio and tipoAudio getters when their key is absent from
         * metadata.
         */
        const val TEMPO_PADRAO: String = "00:00"
        const val TIPO_PADRAO: String = "mp3"

        @JvmField
        val CREATOR: Parcelable.Creator<MensagemAudio> =
            object : Parcelable.Creator<MensagemAudio> {
                // Reads must mirror writeToParcel step for step. Each readString()!! throws if a
                // null was read, and each cast throws if the serialized value is not a
                // LocalDateTime.
                override fun createFromParcel(parcel: Parcel) = MensagemAudio(
                    id = parcel.readString()!!,
                    conversaId = parcel.readString()!!,
                    mensagem = parcel.readString()!!,
                    data = parcel.readSerializable() as LocalDateTime,
                    usuarioEnvioId = parcel.readString()!!,
                    usuarioLocal = parcel.readInt() != 0,
                    uploadPendente = parcel.readInt() != 0,
                    status = Mensagem.StatusEnvio.valueOf(parcel.readString()!!),
                    historicoStatus = parcel.readInt().let { tamanho ->
                        LinkedHashMap<Mensagem.StatusEnvio, Map<String, LocalDateTime>>(
                            tamanho
                        ).apply {
                            // The loop runs once per entry written after the count. With a count
                            // of 0 the range 1..0 is empty, so an empty map results. LinkedHashMap
                            // keeps the entries in the order they were written.
                            for (i in 1..tamanho)
                                this[Mensagem.StatusEnvio.valueOf(parcel.readString()!!)] =
                                    parcel.readInt().let { tamanhoDados ->
                                        LinkedHashMap<String, LocalDateTime>(
                                            tamanhoDados
                                        ).apply {
                                            for (j in 1..tamanhoDados)
                                                this[parcel.readString()!!] =
                                                    parcel.readSerializable() as LocalDateTime
                                        }
                                    }
                        }
                    },
                    metadata = parcel.readBundle()!!
                )

                // Returns an array of the requested size filled with nulls, as Parcelable.Creator
                // expects.
                override fun newArray(size: Int): Array<MensagemAudio?> {
                    return Array(size) { _ -> null }
                }
            }
    }

    /**
     * Fixed per class and not a constructor parameter, so it is neither written to nor read from
     * the parcel.
     */
    override val tipo = Mensagem.Tipo.AUDIO

    /**
     * Informe os dados ref. ao URI do audio.
     */
    var uriAudio: String
        get() = metadata.getString(PATH_AUDIO) ?: ""
        set(value) = metadata.putString(PATH_AUDIO, value).let {}

    /**
     * Informe o tamanho do audio.
     */
    var tamanhoAudio: Long
        get() = metadata.getLong(TAMANHO_AUDIO)
        set(value) = metadata.putLong(TAMANHO_AUDIO, value).let {}

    /**
     * Informe o tempo (em formato texto) do audio.
     */
    var tempoAudio: String
        get() {
            // For example, a message whose metadata lacks tempo_audio reports "00:00".
            return metadata.getString(TEMPO_AUDIO) ?: TEMPO_PADRAO
        }

        set(value) = metadata.putString(TEMPO_AUDIO, value).let {}

    /**
     * Informe o tipo do audio.
     */
    var tipoAudio: String
        get() {
            return metadata.getString(TIPO_AUDIO) ?: TIPO_PADRAO
        }

        set(value) = metadata.putString(TIPO_AUDIO, value).let {}


    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) =
        with(parcel) {
            writeString(id)
            writeString(conversaId)
            writeString(mensagem)
            writeSerializable(data)
            writeString(usuarioEnvioId)
            // Booleans travel as 1 or 0 and are restored with != 0.
            writeInt(if (usuarioLocal) 1 else 0)
            writeInt(if (uploadPendente) 1 else 0)
            writeString(status.name)
            // The size comes before the entries so the reader knows how many to consume.
            writeInt(historicoStatus.size)

            historicoStatus.forEach {
                writeString(it.key.name)
                writeInt(it.value.size)
                it.value.forEach { dados ->
                    writeString(dados.key)
                    writeSerializable(dados.value)
                }
            }

            // The Bundle is written last and carries the audio properties kept in metadata.
            writeBundle(metadata)
        }

}
