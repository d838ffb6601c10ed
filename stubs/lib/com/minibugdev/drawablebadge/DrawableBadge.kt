// Stand-in for DrawableBadge (com.minibugdev.drawablebadge, not served by the registry): draws the
// count, capped as "99+" past maximumCounter, in a coloured circle over a copy of the given bitmap.
package com.minibugdev.drawablebadge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat

class DrawableBadge private constructor(
    private val context: Context,
    private val bitmap: Bitmap,
    private val badgeColor: Int,
    private val badgeSize: Int,
    private val badgeGravity: Int,
    private val textColor: Int,
    private val borderColor: Int,
    private val borderSize: Int,
    private val maximumCounter: Int
) {

    fun get(count: Int): Drawable {
        val badged = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        if (count > 0) {
            val canvas = Canvas(badged)
            val area = Rect()
            Gravity.apply(badgeGravity, badgeSize, badgeSize, Rect(0, 0, badged.width, badged.height), area)
            val x = area.exactCenterX()
            val y = area.exactCenterY()
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            if (borderSize > 0) {
                paint.color = borderColor
                canvas.drawCircle(x, y, badgeSize / 2f, paint)
            }
            paint.color = badgeColor
            canvas.drawCircle(x, y, badgeSize / 2f - borderSize, paint)
            val text = if (count > maximumCounter) "$maximumCounter+" else count.toString()
            paint.color = textColor
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.textAlign = Paint.Align.CENTER
            paint.textSize = (badgeSize - 2 * borderSize) * if (text.length > 2) 0.4f else 0.55f
            canvas.drawText(text, x, y - (paint.descent() + paint.ascent()) / 2, paint)
        }
        return BitmapDrawable(context.resources, badged)
    }

    class Builder(private val context: Context) {
        private var bitmap: Bitmap? = null
        @ColorRes private var badgeColor = android.R.color.holo_red_dark
        @DimenRes private var badgeSize = 0
        private var badgeGravity = Gravity.TOP or Gravity.END
        @ColorRes private var textColor = android.R.color.white
        private var showBorder = false
        @ColorRes private var badgeBorderColor = android.R.color.white
        @DimenRes private var badgeBorderSize = 0
        private var maximumCounter = 99

        fun bitmap(bitmap: Bitmap) = apply { this.bitmap = bitmap }

        fun badgeColor(@ColorRes color: Int) = apply { badgeColor = color }

        fun badgeSize(@DimenRes size: Int) = apply { badgeSize = size }

        fun badgeGravity(gravity: Int) = apply { badgeGravity = gravity }

        fun textColor(@ColorRes color: Int) = apply { textColor = color }

        fun showBorder(show: Boolean) = apply { showBorder = show }

        fun badgeBorderColor(@ColorRes color: Int) = apply { badgeBorderColor = color }

        fun badgeBorderSize(@DimenRes size: Int) = apply { badgeBorderSize = size }

        fun maximumCounter(maximum: Int) = apply { maximumCounter = maximum }

        fun build(): DrawableBadge {
            val bitmap = checkNotNull(bitmap) { "no bitmap" }
            val resources = context.resources
            return DrawableBadge(
                context, bitmap,
                ContextCompat.getColor(context, badgeColor),
                if (badgeSize != 0) resources.getDimensionPixelSize(badgeSize) else bitmap.width / 2,
                badgeGravity,
                ContextCompat.getColor(context, textColor),
                ContextCompat.getColor(context, badgeBorderColor),
                if (showBorder && badgeBorderSize != 0) resources.getDimensionPixelSize(badgeBorderSize) else 0,
                maximumCounter
            )
        }
    }
}
