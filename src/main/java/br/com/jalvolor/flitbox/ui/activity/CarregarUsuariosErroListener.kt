package br.com.jalvolor.flitbox.ui.activity

import android.util.Log
import br.com.jalvolor.flit.core.custom.ButtonLoading
import br.com.jalvolor.flit.core.extension.toast
import br.com.jalvolor.flitbox.R
import kotlinx.coroutines.launch

internal class CarregarUsuariosErroListener(val activity: MainActivity) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        // Stops the code button's progress in the activity's coroutine scope and shows the
        // inconsistency; the log below runs without waiting for it.
        activity.launch {
            try {
                activity.findViewById<ButtonLoading>(R.id.codigo_confirmar_button).stop()
            } catch (e: Exception) {
                // The progress bar may not be available anymore
            }
            // A null exception message prints as "null" after the prefix.
            activity.toast("Inconsit\u00eancia ${it.message}")
        }
        Log.e("MainActivity", "Carregar usuários", it)
    }
}
