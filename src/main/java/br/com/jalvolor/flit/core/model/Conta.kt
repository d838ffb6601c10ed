/*
 * Parcelable account record with an id and two feature flags.
 */
package br.com.jalvolor.flit.core.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Conta(
    val id: String,
    val reconhecimentoFacial: Boolean,
    val utilizaBancoHoras: Boolean
) : Parcelable
