/*
 * Draws a rectangle filled with one color and a short text centered on it in white, sized to half
 * the bounds height. The constructor is private, so instances come only from builder().buildRect.
 * setAlpha and setColorFilter change both paints, so the background and the letters fade or tint
 * together.
 */
package br.com.jalvolor.flit.core.custom

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Retangulo na cor dada com o texto (as iniciais) centralizado em branco.
 */
class TextDrawable private constructor(private val text: String, color: Int) : Drawable() {

    private val fundo = Paint().apply { this.color = color }
    private val letra = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }

    override fun draw(canvas: Canvas) {
        val area = bounds
        canvas.drawRect(area, fundo)
        // The text size is recomputed from the current bounds on each draw, so a 96 px tall
        // drawable gets 48 px letters.
        letra.textSize = area.height() / 2f
        // Subtracting half of (descent + ascent) moves the baseline so that the glyph box, not the
        // baseline, sits on the vertical center.
        canvas.drawText(text, area.exactCenterX(), area.exactCenterY() - (letra.descent() + letra.ascent()) / 2, letra)
    }

    override fun setAlpha(alpha: Int) {
        fundo.alpha = alpha
        letra.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fundo.colorFilter = colorFilter
        letra.colorFilter = colorFilter
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.OPAQUE

    class Builder {
        fun buildRect(text: String, color: Int): TextDrawable = TextDrawable(text, color)
    }

    companion object {
        fun builder() = Builder()
    }
}
