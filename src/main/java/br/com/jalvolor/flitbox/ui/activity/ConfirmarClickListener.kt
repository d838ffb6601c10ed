/*
 * Handles the confirm button in an activity coroutine by saving the current marcacao. On success
 * it passes the marcacao to marcacoesManager.upload, shows a toast with the user's name, plays the
 * success animation, calls exibirCodigoParaMarcacao and clears the interface. On failure it stops
 * the button and shows an error toast.
 */
package br.com.jalvolor.flitbox.ui.activity

import android.view.View

import br.com.jalvolor.flit.core.custom.ButtonLoading
import br.com.jalvolor.flit.core.extension.toastError
import br.com.jalvolor.flit.core.service.MarcacaoService
import br.com.jalvolor.flitbox.R
import br.com.jalvolor.flitbox.extension.toastInfo

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ConfirmarClickListener(private val activity: MainActivity): View.OnClickListener {

    override fun onClick(view: View) {

        activity.launch {

            // With no current marcacao the click does nothing, not even start the button
            // animation.
            val marcacao = activity.marcacao ?: return@launch
            val button = activity.findViewById<ButtonLoading>(R.id.confirmar_button)

            button.animationStart()

            // Only this Boolean chooses between the success and failure branches below.
            val saved = MarcacaoService().save(marcacao, activity, activity)


            if (saved) {

                activity.marcacoesManager.upload(
                    marcacao.id,
                    marcacao.usuario,
                    marcacao.foto,
                    marcacao.dataHora
                )

                activity.toastInfo(
                    R.string.marcacao_realizada_toast,
                    marcacao.usuario.nome
                )

                activity.findViewById<ButtonLoading>(R.id.confirmar_button).animationSucess()

                activity.exibirCodigoParaMarcacao()

                activity.clearInterface()

                // The 100 ms wait leaves the success state visible before stop; the failure branch
                // waits 500 ms instead.
                delay(100)

                activity.findViewById<ButtonLoading>(R.id.confirmar_button).stop()

            } else {

                delay(500)

                activity.findViewById<ButtonLoading>(R.id.confirmar_button).stop()

                activity.toastError(R.string.marcacao_nao_realizada_toast)

            }

        }

    }

}
