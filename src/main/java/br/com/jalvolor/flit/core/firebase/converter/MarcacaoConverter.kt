/*
 * Maps a Marcacao between a Firestore document and the map written when it is saved. Reading takes
 * the location and device submaps, lets ConversorDataMarcacao derive both the date and the time
 * zone from the stored datahora and the device data, and keeps only the user's id. Writing builds
 * references to the user and company documents, the photo as Base64, app and device info,
 * true-time data, a server-filled sync timestamp and nested face-recognition and parameter maps.
 * toMap is suspend and needs an Activity, which is used for device and connectivity info.
 */
package br.com.jalvolor.flit.core.firebase.converter

import android.app.Activity
import android.util.Base64

import br.com.jalvolor.flit.core.extension.getDateTimeSafe
import br.com.jalvolor.flit.core.extension.getMapSafe
import br.com.jalvolor.flit.core.extension.isSavedInServer
import br.com.jalvolor.flit.core.firebase.DocumentConverter
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.model.Marcacao
import br.com.jalvolor.flit.core.model.UsuarioExterno
import br.com.jalvolor.flit.core.utils.DispositivoUtils
import br.com.jalvolor.flit.core.utils.trueTimeDate
import br.com.jalvolor.flit.core.utils.usingTrueTime

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue

class MarcacaoConverter : DocumentConverter<Marcacao, DocumentSnapshot> {

    companion object {
        const val FIELD_DISPOSITIVO = "dispositivo"
        const val FIELD_LOCALIZACAO = "localizacao"
        const val FIELD_DATA_HORA = "datahora"
        const val FIELD_DATA_HORA_SYNC = "datahora_sync"
        const val FIELD_DATA_HORA_TRUE_TIME = "data_hora_true_time"
        const val FIELD_ONLINE = "online"
        const val FIELD_APP = "appinfo"
        const val FIELD_TRUE_TIME = "true_time"
        const val FIELD_FOTO = "foto"
        const val FIELD_USUARIO_REF = "usuario_ref"
        const val FIELD_EMPRESA_REF = "empresa_ref"

        const val FIELD_RECONHECIMENTO_FACIAL = "reconhecimento_facial"
        /**
         * Shares the value "online" with FIELD_ONLINE without a clash, because this key goes
         * inside reconhecimento_facial and that one inside parametros.
         */
        const val FIELD_RECONHECIMENTO_FACIAL_ONLINE = "online"
        const val FIELD_RECONHECIMENTO_FACIAL_VALIDO = "valido"
        const val FIELD_RECONHECIMENTO_FACIAL_SIMILARIDADE = "similaridade"
        const val FIELD_RECONHECIMENTO_FACIAL_CONFIABILIDADE = "confiabilidade"
        const val FIELD_PARAMETROS = "parametros"
        const val FIELD_RECONHECIMENTO_FACIAL_OBRIGATORIO =
            "reconhecimento_facial_obrigatorio"
        const val FIELD_FOTOGRAFAR = "fotografar"
    }

    /**
     * The user comes back with only its id, or "" when the reference is absent. sincronizado
     * reflects the snapshot's metadata, not a stored field.
     */
    override fun of(document: DocumentSnapshot): Marcacao {

        val loc = document.getMapSafe<String, Any>(FIELD_LOCALIZACAO)
        // The device map is read twice below, once to adjust the date and once for the time zone.
        val dis = document.getMapSafe<String, Any>(FIELD_DISPOSITIVO)
        // Only these fields are read back; foto, reconhecimento_facial, parametros and the
        // true-time fields written by toMap are not part of the result.
        return Marcacao(
            id = document.id,
            dataHora = ConversorDataMarcacao.convert(
                document.getDateTimeSafe(FIELD_DATA_HORA),
                dis,
            ),
            fusoHorario = ConversorDataMarcacao.getFuso(dis),
            localizacao = LocalizacaoConverter().of(loc),
            usuario = UsuarioExterno.somenteId(
                document.getDocumentReference(FIELD_USUARIO_REF)?.id ?: ""
            ),
            sincronizado = document.isSavedInServer(),
        )
    }


    /**
     * Both usuario.id and usuario.empresaId must be non-empty, because Firestore rejects an empty
     * document path. datahora is the device-side value, while datahora_sync is filled by the
     * server when the write is committed. When identificacaoFacial is null, the face-recognition
     * map holds false, false, 0.0 and 0.0. A null localizacao is stored as null.
     */
    suspend fun toMap(marcacao: Marcacao, activity: Activity): Map<String, Any?> {

        return mapOf<String, Any?>(
            FIELD_USUARIO_REF to FirebaseCollection.usuarios().document(marcacao.usuario.id),
            FIELD_EMPRESA_REF to FirebaseCollection.empresas().document(marcacao.usuario.empresaId),
            FIELD_DATA_HORA to marcacao.dataHora.toDate(),
            FIELD_FOTO to marcacao.foto?.toBase64(),
            FIELD_APP to AppInfoConverter().toMap(),
            FIELD_TRUE_TIME to usingTrueTime(),
            FIELD_DATA_HORA_TRUE_TIME to trueTimeDate(),
            FIELD_DATA_HORA_SYNC to FieldValue.serverTimestamp(),
            FIELD_LOCALIZACAO to LocalizacaoConverter().toMap(marcacao.localizacao),
            FIELD_DISPOSITIVO to DispositivoConverter().toMapMarcacao(activity),
            FIELD_RECONHECIMENTO_FACIAL to mapOf<String, Any?>(
                FIELD_RECONHECIMENTO_FACIAL_ONLINE to (marcacao.identificacaoFacial?.online
                    ?: false),
                FIELD_RECONHECIMENTO_FACIAL_VALIDO to (marcacao.identificacaoFacial?.valido
                    ?: false),
                FIELD_RECONHECIMENTO_FACIAL_CONFIABILIDADE to (marcacao.identificacaoFacial?.confiabilidade
                    ?: 0.0),
                FIELD_RECONHECIMENTO_FACIAL_SIMILARIDADE to (marcacao.identificacaoFacial?.similaridade
                    ?: 0.0),
            ),
            FIELD_PARAMETROS to mapOf<String, Any?>(
                FIELD_RECONHECIMENTO_FACIAL to marcacao.usuario.reconhecimentoFacial,
                FIELD_RECONHECIMENTO_FACIAL_OBRIGATORIO to marcacao.usuario.reconhecimentoFacialObrigatorio,
                FIELD_FOTOGRAFAR to marcacao.fotografarAtivo,
                FIELD_ONLINE to DispositivoUtils.getConectivityInfo(activity).connected
            )
        )
    }
}

/**
 * A null array gives null, and any exception from encoding also gives null, so the photo is stored
 * as null instead of failing the save. Base64.DEFAULT inserts a line break every 76 output
 * characters.
 */
internal fun ByteArray?.toBase64(): String? = try {
    this?.let { Base64.encodeToString(it, Base64.DEFAULT) }
} catch (ex: Exception) {
    null
}
