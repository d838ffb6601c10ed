/*
 * Suspends on the main dispatcher to check location permission. On a device without built-in GPS
 * it returns true without prompting. Otherwise it delegates to permissionCheck with the denial
 * dialog strings and a permission array that also requests storage and camera, and returns that
 * call's Boolean.
 */
package br.com.jalvolor.flit.core.location

import android.Manifest
import android.app.Activity
import br.com.jalvolor.flit.core.R
import br.com.jalvolor.flit.core.permission.permissionCheck
import br.com.jalvolor.flit.core.utils.DispositivoUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun Activity.permissionLocationCheck() : Boolean {
    return withContext(Dispatchers.Main) {
        when {
            !DispositivoUtils.possuiGPSIntegrado(this@permissionLocationCheck) -> true
            else -> this@permissionLocationCheck.permissionCheck(
                R.string.permissao_localizacao_negada_title_message, R.string.permissao_localizacao_negada_text_message,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA))
        }
    }

}
