/*
 * On click, fetches the pending marcacoes from marcacoesManager in an activity coroutine and opens
 * PendenteSincronizacaoFragment with that list.
 */
package br.com.jalvolor.flitbox.ui.activity

import android.view.View

import kotlinx.coroutines.launch

class PendentesClickListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.launch {
            val list = activity.marcacoesManager.getPendentes()
            PendenteSincronizacaoFragment.newInstance(activity.supportFragmentManager, list)
        }
    }

}
