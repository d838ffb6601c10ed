package br.com.jalvolor.flit.core.model

/**
 *  Field excluido
 */
const val FIELD_EXCLUIDO = "excluido"
