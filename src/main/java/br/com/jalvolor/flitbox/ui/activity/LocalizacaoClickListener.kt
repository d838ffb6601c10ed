/*
 * Shows an information dialog giving the location type, Fixo or Móvel, and the current address, or
 * "Indisponível" when there is no current location or address.
 */
package br.com.jalvolor.flitbox.ui.activity

import android.view.View

import br.com.jalvolor.flit.core.utils.dialogInformation
import br.com.jalvolor.flitbox.R

class LocalizacaoClickListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(view: View) {

        dialogInformation(
            activity,
            "Tipo: ${if (activity.location.isFixo) "Fixo" else "Móvel"}\nEndereço: ${activity.location.localizacaoAtual?.endereco
                ?: "Indisponível"}",
            R.string.flittab_localizacao_title
        ) {
            // Runs when the dialog is dismissed and hides the system UI again.
            activity.hideSystemUI()
        }

    }

}
