/*
 * Result of Perimetro.verificarStatus, telling whether a point lies inside or outside the radius.
 */
package br.com.jalvolor.flit.core.model

enum class StatusPerimetro {

    DENTRO,
    FORA

}
