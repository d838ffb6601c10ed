package br.com.jalvolor.flitbox.ui.activity

import android.util.Log
import br.com.jalvolor.flit.core.custom.ButtonLoading
import br.com.jalvolor.flitbox.R
import kotlinx.coroutines.launch

internal class MainActivityOnStart1(val activity: MainActivity) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        // Stops the code button's progress in the activity's coroutine scope and shows the
        // inconsistency; the log below runs without waiting for it.
        activity.launch {
            try {
                activity.findViewById<ButtonLoading>(R.id.codigo_confirmar_button).stop()
            } catch (e: Exception) {
                // The progress bar may not be available anymore
            }
            MainActivityOnStart1_1(this@MainActivityOnStart1, it)()
        }
        Log.e("MainActivity", "Carregar usuários", it)
    }
}
