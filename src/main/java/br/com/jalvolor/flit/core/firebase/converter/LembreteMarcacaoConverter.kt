/*
 * Maps punch reminder documents in Firestore to LembreteMarcacao and back, with the days stored as
 * the names of DiaSemana values.
 */
package br.com.jalvolor.flit.core.firebase.converter

import br.com.jalvolor.flit.core.extension.getListSafe
import br.com.jalvolor.flit.core.extension.getStringSafe
import br.com.jalvolor.flit.core.firebase.DocumentConverter
import br.com.jalvolor.flit.core.model.DiaSemana
import br.com.jalvolor.flit.core.model.LembreteMarcacao
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue

class LembreteMarcacaoConverter : DocumentConverter<LembreteMarcacao, DocumentSnapshot> {

    override fun of(document: DocumentSnapshot): LembreteMarcacao {
        // A reminder counts as active when either the active field or the ativo field is true.
        // Missing or non-boolean values count as false.
        return LembreteMarcacao(
            id = document.id,
            horario = document.getStringSafe(FIELD_HORARIO),
            ativo = document.getBoolean(FIELD_REMOVER) == true
                || document.getBoolean(FIELD_ATIVO) == true,
            diasAtivos = document.getListSafe<String>(FIELD_DIAS)
                .run { DiaSemana.convert(toMutableList()) }
        )
    }

    fun toMap(lembrete: LembreteMarcacao?): Map<String, Any?>? {
        return lembrete?.run {
            // Writing stores the state under ativo and removes the active field with
            // FieldValue.delete. After an update, only ativo decides whether the reminder is
            // active.
            mapOf(
                FIELD_HORARIO to horario,
                FIELD_DIAS to lembrete.run { diasAtivos.map { it.name } },
                FIELD_ATIVO to ativo,
                FIELD_REMOVER to FieldValue.delete()
            )
        }
    }

    companion object {
        const val FIELD_DIAS = "dias_semana"
        const val FIELD_ATIVO = "ativo"
        const val FIELD_HORARIO = "horario"
        const val FIELD_REMOVER = "active"
    }
}
