/*
 * Builds an address from an Android geocoder Address or from a Parcel and derives display values
 * from it. The constructor keeps the raw street and full state name private, and estado,
 * logradouro and descricao are computed once from them at construction. writeToParcel stores only
 * the raw values, so createFromParcel rebuilds the derived ones from the same seven strings in the
 * same order.
 */
package br.com.jalvolor.flit.core.model

import android.location.Address
import android.os.Parcel
import android.os.Parcelable
import br.com.jalvolor.flit.core.extension.whithPrefix
import br.com.jalvolor.flit.core.extension.whithSufix
import br.com.jalvolor.flit.core.utils.EstadoUtils

/**
 * This [Endereco] represents all informations related to address
 *
 * @param logradouroCompleto Rua/Avenida...
 * @param numero numero casa
 * @param bairro Parte da cidade
 * @param cidade Cidade
 * @param estadoCompleto Estado da federação
 * @param pais Pais
 *
 */

class Endereco(
        private val logradouroCompleto: String,
        val numero: String,
        val bairro: String,
        val cidade: String,
        val cep:String,
        private val estadoCompleto: String,
        val pais: String
) : Parcelable {

    class Creator : Parcelable.Creator<Endereco> {
        override fun createFromParcel(parcel: Parcel): Endereco {
            return Endereco(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<Endereco?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Endereco> = Creator()

        @JvmStatic
        fun of(address: Address?): Endereco? {
            // A null Address yields null, and each missing Address field becomes an empty string,
            // so the constructor never receives null.
            return address?.let {
                Endereco(
                        it.thoroughfare ?: "",
                        it.subThoroughfare ?: "",
                        it.subLocality ?: "",
                        it.subAdminArea ?: "",
                        it.postalCode ?: "",
                        it.adminArea ?: "",
                        it.countryName ?: ""
                )
            }
        }
    }

    val estado: String = EstadoUtils.getSigla(estadoCompleto)
    /**
     * A street reported as "Unnamed Road" is blanked, so readers of logradouro get an empty string
     * instead.
     */
    val logradouro : String = logradouroCompleto.run {
        if(this != "Unnamed Road") this
        else ""
    }
    /**
     * Joins neighborhood, city and state abbreviation through the whithSufix and whithPrefix
     * extensions; toString returns this same text.
     */
    val descricao: String = "${bairro.whithSufix(",")}${cidade.whithSufix("")}${estado.whithPrefix("- ")}"

    override fun toString(): String {
        return descricao
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes the unconverted street and state, so a round trip through a Parcel recomputes the
        // same derived values.
        parcel.writeString(logradouroCompleto)
        parcel.writeString(numero)
        parcel.writeString(bairro)
        parcel.writeString(cidade)
        parcel.writeString(cep)
        parcel.writeString(estadoCompleto)
        parcel.writeString(pais)
    }

    override fun describeContents(): Int {
        return 0
    }
}
