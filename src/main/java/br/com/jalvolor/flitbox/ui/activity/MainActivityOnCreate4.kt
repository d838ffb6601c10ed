package br.com.jalvolor.flitbox.ui.activity

import br.com.jalvolor.flit.core.context.UsuarioContext

internal class MainActivityOnCreate4(val mainActivity: MainActivity) {

    suspend operator fun invoke() {
        // After modoEsperaMinutos idle the camera pauses; on wake it resumes and the system UI is
        // hidden again.
        mainActivity.descansoTimer = DescansoTimer(
            mainActivity,
            mainActivity.lifecycle,
            UsuarioContext.getInstance().modoEsperaMinutos,
            { mainActivity.cameraFragment.pause() }) {
            mainActivity.cameraFragment.resume()
            mainActivity.hideSystemUI()
        }
    }
}
