/*
 * Holds a Bundle-writing block until apply hands it a bundle.
 */
package br.com.jalvolor.flit.core.extension

import android.os.Bundle

class BundlePair(private val block: (Bundle) -> Unit) {
    fun apply(bundle: Bundle) {
        block.invoke(bundle)
    }
}
