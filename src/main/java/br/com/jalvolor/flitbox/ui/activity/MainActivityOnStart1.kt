package br.com.jalvolor.flitbox.ui.activity

import android.util.Log
import kotlinx.coroutines.launch

private class MainActivityOnStart1(private val activity: MainActivity) : (Exception) -> Unit {
    override fun invoke(it: Exception) {
        // Hides the progress bar in the activity's coroutine scope; the log below runs without
        // waiting for it.
        activity.launch {
            try {
                activity.progressBar.hide()
            } catch (e: Exception) {
                // The progress bar may not be available anymore
            }
        }
        Log.e("MainActivity", "Carregar usuários", it)
    }
}
