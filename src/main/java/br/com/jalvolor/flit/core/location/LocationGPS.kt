/*
 * Wraps the platform LocationManager so that GPS fixes reach a callback only while location
 * permission is granted and the device is in high-accuracy mode. start() begins a performance
 * trace, clears the analyzer, registers a provider-change callback and runs the permission check.
 * The check runs on the main dispatcher and either reports a disabled message through onDisabled
 * or requests location updates. Each fix passes through LocationAnalize.isValid before it reaches
 * onLocationChange. stop() ends the trace, unregisters the provider callback and removes the
 * updates.
 */
package br.com.jalvolor.flit.core.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log

import br.com.jalvolor.flit.core.R
import br.com.jalvolor.flit.core.extension.analyticsLog
import br.com.jalvolor.flit.core.extension.toast
import br.com.jalvolor.flit.core.firebase.AnalyticsFlit
import br.com.jalvolor.flit.core.utils.DispositivoUtils
import br.com.jalvolor.flit.core.utils.dialogConfirmation

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Coroutines launched by verificarPermissoes run in the supplied scope, so cancelling that scope's
 * job also cancels any check still pending.
 */
class LocationGPS(
    val activity: Activity,
    scope: CoroutineScope,
    private val minDistance: Int?,
    val onLocationChange: (Location) -> Unit,
    val onEnabled: (String) -> Unit,
    val onDisabled: (String) -> Unit
) : LocationListener, CoroutineScope by scope {

    /**
     * start() sets this to true and stop() sets it to false; startLocationUpdates reads it, so a
     * check that finishes after stop() does not request updates again.
     */
    private var ativo = false
    private var possuiPermissao = false
    private var timeTrace: Trace? = null

    private val locationManager =
        activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val locationAnalize = LocationAnalize(activity)

    /**
     * These criteria are passed to requestLocationUpdates, which uses them to choose the provider:
     * fine, high-accuracy fixes with speed, without regard for power use.
     */
    private val criteria = Criteria().apply {
        accuracy = Criteria.ACCURACY_FINE
        powerRequirement = Criteria.POWER_HIGH
        isAltitudeRequired = false
        isSpeedRequired = true
        isCostAllowed = false
        isBearingRequired = false
        horizontalAccuracy = Criteria.ACCURACY_HIGH
        verticalAccuracy = Criteria.ACCURACY_HIGH
    }

    override fun onLocationChanged(location: Location) = locationChanged(location)

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        Log.i("onLocationChanged", "onStatusChanged")
    }

    override fun onProviderEnabled(provider: String) {
        Log.i("onLocationChanged", "provider")
    }

    override fun onProviderDisabled(provider: String) {
        Log.i("onLocationChanged", "provider")
    }

    /**
     * Fixes rejected by the analyzer are dropped without a log entry past the first line or any
     * callback.
     */
    private fun locationChanged(location: Location) {
        Log.i(TAG, "locationChanged $location")
        if (locationAnalize.isValid(location)) {
            Log.i(TAG, "locationChangedValid $location")
            onLocationChange.invoke(location)
            timeTrace?.stop()
        }
    }

    private fun enabled() {
        if (!possuiPermissao) {
            return
        }

        if (locationAnalize.lastLocation == null) {
            //Caso seja na primeira vez, usa o proximo elemento
            onEnabled.invoke(activity.getString(R.string.carregando_posicionamento_endereco_label))
        } else {
            locationAnalize.lastLocation?.apply { locationChanged(this) }
        }
        verificarPermissoes()
    }

    private fun diabled(message: String) {
        onDisabled.invoke(message)
    }

    fun start() {
        timeTrace = FirebasePerformance.getInstance().newTrace("Location time").also {
            it.start()
        }
        Log.i(TAG, "start")
        ativo = true
        locationAnalize.clear()
        //Add lister que permite receber alteração no status do locationManager
        ProviderChange.register {
            Log.i(TAG, "privider onProviderChange")
            locationAnalize.clear()
            verificarPermissoes()
        }
        verificarPermissoes()
    }

    /**
     * It runs on Main because the toast and the settings dialog inside altaPrecisaoConfigurada
     * touch the UI; each run ends in one of three outcomes: no permission, GPS inactive, or
     * updates requested.
     */
    private fun verificarPermissoes() = launch(Dispatchers.Main) {
        possuiPermissao = activity.permissionLocationCheck()

        if (!possuiPermissao) {
            //Caso eu não tenha permissão para o provider
            activity.toast(R.string.permissao_ponto_necessaria)
            diabled(activity.getString(R.string.permissao_ponto_necessaria))
            activity.analyticsLog(AnalyticsFlit.Event.GPS_SEM_PERMISSAO)
        } else if (altaPrecisaoConfigurada(activity)) {
            startLocationUpdates()
        } else {
            //Quando o sinal do gps ficar inativo
            diabled(activity.getString(R.string.gps_inativo_status_label))
            activity.analyticsLog(AnalyticsFlit.Event.GPS_INATIVO)
        }
    }

    fun stop() {
        timeTrace?.stop()
        ativo = false
        Log.i(TAG, "stop")
        ProviderChange.unregister()
        // Once this listener is removed, no more fixes arrive; the provider callback has already
        // been unregistered, so later provider changes do not re-check either.
        locationManager.removeUpdates(this)
    }

    //Start comunicação com o gps
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        //Se não tiver ativo também não atualiza a localização
        if (!ativo) {
            return
        }

        Log.i(TAG, "Ativado startLocationUpdates")

        //Acordando o GPS
        locationManager.requestLocationUpdates(
            GPS_FREQUENCIA_ATUALIZACAO_IN_MILLIS.toLong(),
            (minDistance ?: GPS_DISTANCIA_ATUALIZACAO_MINIMA_METROS).toFloat(),
            criteria,
            this,
            null
        )
        timeTrace?.stop()
    }

    companion object {
        private val TAG = LocationGPS::class.java.simpleName

        private const val GPS_FREQUENCIA_ATUALIZACAO_IN_MILLIS = 2000
        private const val GPS_DISTANCIA_ATUALIZACAO_MINIMA_METROS = 0


        /**
         * It applies the same two checks as verificarPermissoes without starting updates, and it
         * can still show the high-accuracy dialog.
         */
        suspend fun checkPermission(activity: Activity): Boolean = withContext(Dispatchers.Main) {
            val possuiPermissao = activity.permissionLocationCheck()
            possuiPermissao && altaPrecisaoConfigurada(activity)
        }
    }
}


/**
 * Verifica se possui o modo alta de precisão
 */
private fun altaPrecisaoConfigurada(activity: Activity): Boolean {
    // Devices without built-in GPS count as configured. Otherwise any mode other than
    // HIGH_ACCURACY shows the dialog and returns false; the choice the user makes there does not
    // change this result.
    return if (!DispositivoUtils.possuiGPSIntegrado(activity)) true
    else {
        DispositivoUtils.locationMode(activity).also {
            if (it != DispositivoUtils.LocationMode.HIGH_ACCURACY) {
                dialogConfirmation(
                    activity,
                    R.string.localizacao_modo_alta_precisao,
                    title = R.string.ok,
                    negativeButtonTitle = R.string.cancelar_button,
                    onPositive = {
                        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                )
            }
        } == DispositivoUtils.LocationMode.HIGH_ACCURACY
    }
}
