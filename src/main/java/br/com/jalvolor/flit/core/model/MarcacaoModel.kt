/*
 * Holds one private constant string, visible only within this file.
 */
package br.com.jalvolor.flit.core.model

private const val ESTRADA_DESCONHECIDA: String = "Unnamed Road"
