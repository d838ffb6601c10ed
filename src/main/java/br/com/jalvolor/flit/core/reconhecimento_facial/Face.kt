/*
 * Models a face-recognition result built from a loosely typed map, with an invalid face as the
 * fallback for null or malformed input; being Parcelable lets it be passed between components.
 */
package br.com.jalvolor.flit.core.reconhecimento_facial

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Face (
    val id: String,
    val confiabilidade: Double,
    val similaridade: Double,
    val valido: Boolean,
    val online: Boolean = true
) : Parcelable {

    // Companion
    companion object {
        private const val ID = "id"
        private const val VALIDO = "valid"
        private const val SIMILARIDADE = "similarity"
        private const val CONFIABILIDADE = "confidence"

        // Invalido
        fun invalido(): Face {
            // Empty id, zero scores and online set to false, unlike the default of true.
            return Face("", 0.0, 0.0, false, false)
        }

        // Converter
        fun convert(value: Any?): Face {

            // Validar
            if (value == null) { return invalido() }

            // Dicionario -> Model
            val dictionary = (value as? Map<*,*>) ?: emptyMap<Any, Any>()

            // Pegando
            val id: String = (dictionary[ID] as? String) ?: ""
            val confiabilidade: Number = (dictionary[CONFIABILIDADE] as? Number) ?: 0.0
            val similaridade: Number = (dictionary[SIMILARIDADE] as? Number) ?: 0.0
            // A face is valid only when the map says so, the id is non-empty and the confidence
            // truncated to an integer is at least 70; for example, 69.9 becomes 69 and fails.
            val valido: Boolean = ((dictionary[VALIDO] as? Boolean) ?: false) && (id.isNotEmpty()) && (confiabilidade.toInt() >= 70)

            // Retornando
            return Face(id, confiabilidade.toDouble(), similaridade.toDouble(), valido)
        }
    }
}
