/*
 * Text message model implementing Mensagem. Its defaults give a new message an id from
 * Firestore.newId(), a timestamp from trueTimeDate(), LOCAL status, no status history and an empty
 * metadata Bundle. A caller therefore only has to supply conversaId, mensagem and usuarioEnvioId.
 */
package br.com.jalvolor.flit.core.model

import android.os.Bundle
import br.com.jalvolor.flit.core.firebase.Firestore
import br.com.jalvolor.flit.core.utils.trueTimeDate
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize
import org.joda.time.LocalDateTime

@Parcelize
data class MensagemTexto(override val id: String = Firestore.newId(),
                         override val conversaId: String,
                         override val mensagem: String,
                         override val data: LocalDateTime = LocalDateTime(trueTimeDate()),
                         override val usuarioEnvioId: String,
                         override val usuarioLocal: Boolean = true,
                         override val status: Mensagem.StatusEnvio = Mensagem.StatusEnvio.LOCAL,
                         override val historicoStatus: Map<Mensagem.StatusEnvio, Map<String, LocalDateTime>> = mapOf(),
                         override val metadata: Bundle = Bundle()) : Mensagem {

    /**
     * Left out of the parcel and set again on unparcelling, so tipo is always TEXTO.
     */
    @IgnoredOnParcel
    override val tipo = Mensagem.Tipo.TEXTO

    /**
     * Not parcelled and only settable inside this class, so it is false after construction and
     * after unparcelling.
     */
    @IgnoredOnParcel
    override var uploadPendente = false
        private set

}
