/*
 * Two image helpers. The first path decodes bytes into a bitmap, scales it to a fixed height of
 * 500 pixels while keeping the aspect ratio, and re-encodes it as JPEG at quality 80, recycling
 * each intermediate bitmap once its successor exists. The second renders a drawable resource at
 * its intrinsic size into an ARGB_8888 bitmap and wraps it as a Google Maps marker descriptor.
 */
package br.com.jalvolor.flit.core.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

import java.io.ByteArrayOutputStream

import kotlin.math.roundToInt

private const val HEIGTH_DEFAULT = 500

/**
 * Transforma um [ByteArray] em [Bitmap] e redimensiona e comprime.
 */
fun ByteArray.resize(): ByteArray {
    val bitmap = resizeAndCompact()
    val bytes = bitmap.toByteArray()
    bitmap.recycle()
    return bytes
}

/**
 * Usado para converter a vetor para icone de marker no google maps.
 */
fun vectorToBitMap(context: Context, @DrawableRes vectorResId: Int): BitmapDescriptor {
    // The !! throws if the resource id yields no drawable.
    val drawable = ContextCompat.getDrawable(context, vectorResId)!!
    drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
    val bitmap =
        Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.draw(canvas)
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

private fun Bitmap.widthScaled(height: Int): Int {
    val scaleRatio = this.height / width.toFloat()
    // A 1000x2000 bitmap gives a ratio of 2.0, so a height of 500 yields a width of 250.
    return (height / scaleRatio).roundToInt()
}

private fun Bitmap.toByteArray(): ByteArray {
    return ByteArrayOutputStream().use {
        compress(Bitmap.CompressFormat.JPEG, 80, it)
        it.toByteArray()
    }
}

private fun ByteArray.resizeAndCompact(): Bitmap {
    val bitmap = toBitmap()
    val newResize = Bitmap.createScaledBitmap(bitmap, bitmap.widthScaled(HEIGTH_DEFAULT), HEIGTH_DEFAULT, true)
    bitmap.recycle()
    return newResize
}

private fun ByteArray.toBitmap(): Bitmap =
    BitmapFactory.Options().apply {
        // A mutable source makes createScaledBitmap always return a new bitmap, so recycling the
        // source after scaling never frees the result.
        this.inMutable = true
    }.let {
        BitmapFactory.decodeByteArray(this, 0, this.size, it)
    }
