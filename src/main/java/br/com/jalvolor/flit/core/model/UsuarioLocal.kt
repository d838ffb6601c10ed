/*
 * A user record that implements Usuario and Parcelable by hand rather than through generated code.
 * writeToParcel writes each field in a fixed order, and CREATOR.createFromParcel reads them back
 * positionally in that same order. Booleans travel as 1 or 0 ints, the status enum travels as its
 * name, and the nested Conta, Empresa and Perimetro objects are written inline through their own
 * writeToParcel. naoAutenticado builds a placeholder user flagged as vazio.
 */
package br.com.jalvolor.flit.core.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class UsuarioLocal(
    override val id: String,
    override val nome: String,
    override val nomeCompleto: String,
    override val pis: String,
    override val email: String,
    override val avatarUrl: String,
    override val pin: Int,
    override val empresaId: String,
    override val contaId: String,
    override val perimetroId : String,
    override val reconhecimentoFacial: Boolean,
    override val reconhecimentoFacialObrigatorio: Boolean,
    override val vazio: Boolean = false,
    val autenticado: Boolean,
    val marcarPonto: Boolean,
    val conta: Conta,
    val empresa: Empresa,
    var tokenNotificacao: String,
    val perimetro: Perimetro,
    val status: StatusUsuario,
    val pontoFixo: Boolean,
    val modoEsperaMinutos : Int,
    val ocultarDigitacaoPin: Boolean = false

) : Usuario, Parcelable {

    /**
     * copy() with no arguments is shallow, so the clone shares the same conta, empresa and
     * perimetro instances.
     */
    override fun clone(): Usuario {
        return copy()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Any added or reordered field must change here and in createFromParcel at the same position,
     * or every later field is read from the wrong offset.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(nome)
        dest.writeString(nomeCompleto)
        dest.writeString(pis)
        dest.writeString(email)
        dest.writeString(avatarUrl)
        dest.writeInt(pin)
        dest.writeString(empresaId)
        dest.writeString(contaId)
        dest.writeString(perimetroId)
        dest.writeInt(if (reconhecimentoFacial) 1 else 0)
        dest.writeInt(if (reconhecimentoFacialObrigatorio) 1 else 0)
        dest.writeInt(if (vazio) 1 else 0)
        dest.writeInt(if (autenticado) 1 else 0)
        dest.writeInt(if (marcarPonto) 1 else 0)
        // Nested objects are written inline rather than with writeParcelable, so the reader must
        // call their creators directly at this exact point.
        conta.writeToParcel(dest, 0)
        empresa.writeToParcel(dest, 0)
        dest.writeString(tokenNotificacao)
        perimetro.writeToParcel(dest, 0)
        // Stored by name, so renaming a StatusUsuario constant makes valueOf throw
        // IllegalArgumentException when older parcels are read.
        dest.writeString(status.name)
        dest.writeInt(if (pontoFixo) 1 else 0)
        dest.writeInt(modoEsperaMinutos)
        dest.writeInt(if (ocultarDigitacaoPin) 1 else 0)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<UsuarioLocal> {

            // Reads fields in the same order writeToParcel writes them
            override fun createFromParcel(source: Parcel): UsuarioLocal {
                // Each readString()!! throws NullPointerException if a null string was written,
                // and the arguments map positionally onto the constructor parameters.
                return UsuarioLocal(
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readInt(),
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readInt() != 0,
                    source.readInt() != 0,
                    source.readInt() != 0,
                    source.readInt() != 0,
                    source.readInt() != 0,
                    parcelableCreator<Conta>().createFromParcel(source),
                    Empresa.CREATOR.createFromParcel(source),
                    source.readString()!!,
                    parcelableCreator<Perimetro>().createFromParcel(source),
                    StatusUsuario.valueOf(source.readString()!!),
                    source.readInt() != 0,
                    source.readInt(),
                    source.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<UsuarioLocal?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Builds the signed-out placeholder: ids set to "x", pin and modoEsperaMinutos set to -1,
         * vazio true, autenticado false, and ocultarDigitacaoPin left at its false default.
         */
        fun naoAutenticado(): UsuarioLocal {

            val perimetro = Perimetro.inativo()

            return UsuarioLocal(
                "x",
                "",
                "",
                "",
                "",
                "",
                -1,
                "x",
                "x",
                "x",
                false,
                false,
                true,
                false,
                false,
                Conta("x", false, false),
                Empresa("x", "", "", "", false, Localizacao.defaulEmpty()),
                "",
                perimetro,
                StatusUsuario.ATIVO,
                false,
                -1
            )
        }


    }

}
