/*
 * Converts a location between the map stored in Firestore and the Localizacao model, in both
 * directions, using the shared field-name constants so reads and writes agree on keys. Reading
 * never fails on bad data: each field that is missing or of the wrong type falls back to a
 * default, and the nested address goes to EnderecoConverter. Writing gives null for a null
 * location, a full map for a filled one and a two-key placeholder otherwise.
 */
package br.com.jalvolor.flit.core.firebase.converter

import br.com.jalvolor.flit.core.AppConf
import br.com.jalvolor.flit.core.extension.getMapSafe
import br.com.jalvolor.flit.core.model.Localizacao
import br.com.jalvolor.flit.core.utils.newDateTime

import com.google.firebase.Timestamp

import org.joda.time.LocalDateTime

class LocalizacaoConverter {

    companion object {
        const val FIELD_COORDENADA = "coordenada"
        const val FIELD_LATITUDE = "latitude"
        const val FIELD_LONGITUDE = "longitude"
        const val FIELD_PRECISAO = "precisao"
        const val FIELD_ALTITUDE = "altitude"
        const val FIELD_VELOCIDADE = "velocidade"
        const val FIELD_PRECISAO_VELOCIDADE = "precisao_velocidade"
        const val FIELD_PRECISAO_ALTITUDE = "precisao_altitude"
        const val FIELD_PROVIDER = "provider"
        const val FIELD_DATE_TIME = "datahora"
        const val FIELD_ENDERECO = "endereco"
    }

    fun of(map: Map<String, Any?>): Localizacao {

        val endereco = map.getMapSafe<String, Any>(FIELD_ENDERECO)

        // A missing value, or any value that is not a Firestore Timestamp, falls back to the
        // current time from newDateTime, so the result always carries a date, even if it is the
        // moment of reading.
        var dataHora: Timestamp? = map.get(FIELD_DATE_TIME) as? Timestamp
        if (dataHora == null) {
            dataHora = Timestamp(newDateTime().toDate())
        }

        // Firestore returns whole numbers as Long, so with as? Double such a value, like a missing
        // key, reads as 0.0; a non-String provider reads as "".
        return Localizacao(
            latitude = map.get(FIELD_LATITUDE) as? Double ?: 0.0,
            longitude = map.get(FIELD_LONGITUDE) as? Double ?: 0.0,
            altitude = map.get(FIELD_ALTITUDE) as? Double ?: 0.0,
            velocidade = map.get(FIELD_VELOCIDADE) as? Double ?: 0.0,
            precisao = map.get(FIELD_PRECISAO) as? Double ?: 0.0,
            precisaoVelocidade = map.get(FIELD_PRECISAO_VELOCIDADE) as? Double ?: 0.0,
            precisaoAltitude = map.get(FIELD_PRECISAO_ALTITUDE) as? Double ?: 0.0,
            provider = map.get(FIELD_PROVIDER) as? String ?: "",
            data = LocalDateTime(dataHora.toDate()),
            endereco = EnderecoConverter().of(endereco),
        )
    }

    fun toMap(localizacao: Localizacao?): Map<String, Any?>? {

        // A null location gives null, so the caller stores the field as null rather than a
        // placeholder.
        if (localizacao == null) {
            return null
        }
        return if (localizacao.preenchido) {
            // Coordinates are written twice, as a GeoPoint under coordenada and as separate
            // latitude and longitude. When AppConf.data.isFlitTab is set, datahora holds the
            // current time instead of the location's own data.
            mapOf<String, Any?>(
                FIELD_PRECISAO to localizacao.precisao,
                FIELD_COORDENADA to localizacao.getGeoPoint(),
                FIELD_LATITUDE to localizacao.latitude,
                FIELD_LONGITUDE to localizacao.longitude,
                FIELD_ALTITUDE to localizacao.altitude,
                FIELD_VELOCIDADE to localizacao.velocidade,
                FIELD_PRECISAO_ALTITUDE to localizacao.precisaoAltitude,
                FIELD_PRECISAO_VELOCIDADE to localizacao.precisaoVelocidade,
                FIELD_PROVIDER to localizacao.provider,
                FIELD_DATE_TIME to if (AppConf.data.isFlitTab)
                    newDateTime().toDate()
                else
                    localizacao.data.toDate(),
                FIELD_ENDERECO to EnderecoConverter().toMap(
                    localizacao.endereco
                )
            )
        } else {
            // Reading this placeholder back through of gives all numbers 0.0, provider "EMPTY" and
            // the current time as the date.
            mapOf<String, Any?>(
                FIELD_PROVIDER to "EMPTY",
                FIELD_ENDERECO to emptyMap<String, Any?>()
            )
        }
    }
}
