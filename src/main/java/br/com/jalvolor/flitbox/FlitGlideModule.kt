/*
 * Lets Glide load a Firebase Storage StorageReference as an InputStream through FirebaseUI's
 * loader, so views can hand a reference straight to Glide. The builder options are left unchanged.
 */
package br.com.jalvolor.flitbox

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.module.GlideModule
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.storage.StorageReference

import java.io.InputStream

/**
 * Registrado no manifesto: o Glide carrega um StorageReference (avatar do usuario, loadThumb).
 */
class FlitGlideModule : GlideModule {
    override fun applyOptions(context: Context, builder: GlideBuilder) {}

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // append adds this loader after those already registered and does not replace them.
        registry.append(StorageReference::class.java, InputStream::class.java, FirebaseImageLoader.Factory())
    }
}
