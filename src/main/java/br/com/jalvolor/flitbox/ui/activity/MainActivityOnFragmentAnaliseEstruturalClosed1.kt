package br.com.jalvolor.flitbox.ui.activity

import br.com.jalvolor.flit.core.service.DispositivoService
import br.com.jalvolor.flitbox.service.ControleAcessoDispositivo
import kotlinx.coroutines.launch

internal class MainActivityOnFragmentAnaliseEstruturalClosed1(val mainActivity: MainActivity) {

    suspend operator fun invoke() {
        // Starts right away; the first callback logs off, the second runs a device check in the
        // activity's coroutine scope.
        mainActivity.controleAcesso = ControleAcessoDispositivo(mainActivity, mainActivity.lifecycle, { mainActivity.logoff() },
            { mainActivity.launch { DispositivoService(mainActivity).check() }})
            .also { it.start() }
    }
}
