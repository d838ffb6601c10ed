/*
 * Logs an info line under the MainActivity tag each time it is invoked, and does nothing else.
 */
package br.com.jalvolor.flitbox.ui.activity

import android.util.Log

internal object UsuarioDocumentChangedListener : () -> Unit {
    override fun invoke() {
        Log.i("MainActivity", "UsuarioMonitor onDocumentChanged")
    }
}
