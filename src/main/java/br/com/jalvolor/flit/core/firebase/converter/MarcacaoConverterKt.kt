package br.com.jalvolor.flit.core.firebase.converter

import android.util.Base64

/**
 * Yields null for null input or when encoding throws.
 */
internal fun ByteArray?.toBase64(): String? = try {
    this?.let { Base64.encodeToString(it, Base64.DEFAULT) }
} catch (ex: Exception) {
    null
}
