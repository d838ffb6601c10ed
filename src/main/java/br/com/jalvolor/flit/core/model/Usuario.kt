/*
 * Parcelable contract for a user, covering identity, company, perimeter link, PIN, PIS, names,
 * avatar and facial recognition flags.
 */
package br.com.jalvolor.flit.core.model

import android.os.Parcelable

interface Usuario : Parcelable {

    fun clone(): Usuario

    val empresaId: String

    val id: String

    val email: String

    val perimetroId: String

    val vazio: Boolean

    val pin: Int
    val pis: String

    val nome: String

    val nomeCompleto: String

    val avatarUrl: String

    val contaId: String

    val reconhecimentoFacial: Boolean
    val reconhecimentoFacialObrigatorio: Boolean

}
