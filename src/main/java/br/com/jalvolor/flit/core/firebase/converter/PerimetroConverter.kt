/*
 * Builds a Perimetro from a Firestore snapshot, reading a coordinate and a radius, and returns
 * Perimetro.inativo() instead when the snapshot fails isValid.
 */
package br.com.jalvolor.flit.core.firebase.converter

import br.com.jalvolor.flit.core.extension.isRemoved
import br.com.jalvolor.flit.core.extension.isValid
import br.com.jalvolor.flit.core.firebase.DocumentConverter
import br.com.jalvolor.flit.core.model.Perimetro
import com.google.firebase.firestore.DocumentSnapshot

class PerimetroConverter : DocumentConverter<Perimetro, DocumentSnapshot> {

    override fun of(document: DocumentSnapshot): Perimetro {
        if(!document.isValid()) return Perimetro.inativo()

        val id = document.id
        // A missing coordenada or raio reads as 0.0, so such a document yields a perimeter at 0,0
        // with zero radius rather than an error.
        val latitude = document.getGeoPoint(FIELD_COORDENADA)?.latitude ?: 0.0
        val longitude = document.getGeoPoint(FIELD_COORDENADA)?.longitude ?: 0.0
        val raio = document.getDouble(FIELD_RAIO) ?: 0.0
        // ativo depends only on isRemoved, since invalid documents have already returned above.
        val ativo = !document.isRemoved()

        return Perimetro(id, latitude, longitude, raio, ativo)
    }

    companion object {
        const val FIELD_COORDENADA = "coordenada"
        const val FIELD_RAIO = "raio"
    }

}
