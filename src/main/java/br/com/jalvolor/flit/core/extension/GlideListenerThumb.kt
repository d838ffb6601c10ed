/*
 * A Glide request listener that hands the loaded drawable, or null on failure, to one callback, so
 * callers get a single result path.
 */
package br.com.jalvolor.flit.core.extension

import android.graphics.drawable.Drawable

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

internal class GlideListenerThumb(val onLoaded: (Drawable?) -> Unit) :
    RequestListener<Drawable> {

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        onLoaded.invoke(null)
        // Returning false lets Glide go on with its normal handling, so the target still receives
        // the error or the image.
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        onLoaded.invoke(resource)
        return false
    }
}
