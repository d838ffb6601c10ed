package br.com.jalvolor.flit.core.custom

import kotlin.math.abs

/**
 * Cor fixa por chave: a mesma chave sempre recebe a mesma cor da paleta.
 */
class ColorGenerator(private val cores: List<Int>) {

    fun getColor(key: Any): Int = cores[abs(key.hashCode() % cores.size)]

    companion object {
        @JvmField
        val DEFAULT = ColorGenerator(
            listOf(0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFFBA68C8, 0xFF4DB6AC, 0xFFA1887F, 0xFF90A4AE)
                .map { it.toInt() }
        )
    }
}
