/*
 * Builds user avatar images: a colored first-letter drawable serves as the fallback, and the
 * user's avatar is loaded through Glide from a Firebase Storage path. loadThumb draws straight
 * into an ImageView, while thumb submits a sized, circle-cropped request and hands the result to a
 * callback. thumbSync wraps that callback in a suspending call, and defaultThumb runs it on the IO
 * dispatcher to get a 100x100 bitmap. When the avatar can't be loaded, it falls back to the letter
 * image.
 */
package br.com.jalvolor.flit.core.extension

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.util.Log
import android.widget.ImageView

import androidx.core.graphics.drawable.toBitmap

import br.com.jalvolor.flit.core.R
import br.com.jalvolor.flit.core.custom.ColorGenerator
import br.com.jalvolor.flit.core.custom.TextDrawable
import br.com.jalvolor.flit.core.model.Usuario

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import kotlin.coroutines.resume

/**
 * The tile shows only the first character of nome, and its color is chosen by ColorGenerator from
 * that same character.
 */
fun Usuario.imageFirstLetterName() =
    TextDrawable.builder().buildRect(nome.take(1), ColorGenerator.DEFAULT.getColor(nome.take(1)))

/**
 * The placeholder shows while loading, fallback covers a null model (no avatar path), and error
 * covers a failed load; both of the last two use the letter tile.
 */
private fun Usuario.getOptions(): RequestOptions {
    val defaultImage = imageFirstLetterName()
    return RequestOptions().apply {
        diskCacheStrategy(DiskCacheStrategy.ALL)
        placeholder(R.drawable.placeholder)
        fallback(defaultImage)
        error(defaultImage)
    }
}

/**
 * Divides by the physical horizontal dpi over 160, so with xdpi 320 a value of 100 becomes 50.
 */
private fun Int.toDp(context: Context): Int {
    return Math.round(this / (context.resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
}

// Minimum thumb size, chosen by the screen density
private fun getMinHeigth(context: Context): Int {
    // For example, 240 dpi gives 56, 320 dpi gives 80 and 480 dpi gives 120.
    val densidadeDpi = context.resources.displayMetrics.densityDpi
    return when {
        densidadeDpi < 0 || densidadeDpi > 300 -> {
            when {
                densidadeDpi < 300 || densidadeDpi > 340 -> {
                    120
                }
                else -> {
                    80
                }
            }
        }
        else -> 56
    }
}

/**
 * An empty avatarUrl yields null, which makes Glide show the fallback letter image.
 */
private fun Usuario.avatarReference(): StorageReference? {
    return avatarUrl
        .takeIf { it.isNotEmpty() }
        ?.run {
            FirebaseStorage.getInstance().getReference(this)
        }
}

/**
 * A null receiver does nothing and leaves the ImageView untouched.
 */
fun Usuario?.loadThumb(context: Context, image: ImageView, centerCrop: Boolean = true) {
    this?.run {
        val options = getOptions()
        if (centerCrop) {
            options.centerCrop()
            options.circleCrop()
        }
        Glide.with(context).load(this.avatarReference())
            .apply(options)
            .transition(withCrossFade(500))
            .into(image)
    }
}

fun Usuario?.thumb(
    context: Context,
    defaultHeight: Int,
    onLoaded: (Drawable?) -> Unit
) {
    this?.run {
        // The requested size never drops below the density minimum, for example max(50, 80) = 80.
        val size = Math.max(defaultHeight.toDp(context), getMinHeigth(context))

        Log.i(
            "Usuario?.thumb",
            "Tamanho: $size  - Min: ${getMinHeigth(context)}, " +
                    "Densidade: ${context.resources.displayMetrics.densityDpi}"
        )
        // submit() runs the request without a view target, so the drawable only reaches the caller
        // through GlideListenerThumb(onLoaded).
        Glide.with(context).load(this.avatarReference())
            .apply(
                getOptions().apply {
                    centerCrop()
                    circleCrop()
                }.override(size, size)
            )
            .transition(withCrossFade(500))
            .listener(GlideListenerThumb(onLoaded))
            .submit()
    }


}

suspend fun Usuario?.defaultThumb(context: Context): Bitmap? {
    return withContext(Dispatchers.IO) {
        // Falls back to the letter tile when the load yields null; a null receiver gives null.
        this@defaultThumb.thumbSync(context, 100)
            ?.toBitmap(100, 100)
            ?: this@defaultThumb?.imageFirstLetterName()?.toBitmap(100, 100)
    }
}

suspend fun Usuario?.thumbSync(
    context: Context,
    defaultHeight: Int
): Drawable? {
    // The caller suspends until thumb's callback resumes it. The isActive checks make sure a
    // resume can't happen after cancellation or a second time.
    return suspendCancellableCoroutine { cont ->
        if (cont.isActive) {
            this?.let {
                try {
                    thumb(context, defaultHeight) { drawable ->
                        if (cont.isActive) {
                            cont.resume(drawable)
                        }
                    }
                } catch (e: Exception) {
                    // An exception while starting the request resumes with null instead of
                    // propagating.
                    Log.e("Usuario?.thumbSync", "Thumb load", e)
                    if (cont.isActive) {
                        cont.resume(null)
                    }
                }
            } ?: run {
                cont.resume(null)
            }
        }
    }
}
