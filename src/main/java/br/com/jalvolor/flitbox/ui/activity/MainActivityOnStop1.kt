package br.com.jalvolor.flitbox.ui.activity

/**
 * Returns a bound property reference that reads the current value on each call, not once.
 */
private fun marcacoesManagerRef(activity: MainActivity) = activity::marcacoesManager
