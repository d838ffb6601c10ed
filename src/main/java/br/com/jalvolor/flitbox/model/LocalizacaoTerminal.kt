/*
 * Keeps the terminal's current location, taking it either from live GPS updates or from a fixed
 * location loaded through TerminalService, depending on UsuarioContext.pontoFixo. The class
 * registers itself as a lifecycle observer. On each start it re-reads the flag and either restarts
 * the LocationManager or pauses it and loads the fixed location. The manager callbacks and the
 * fixed load both write localizacaoAtual, and checkEndereco then fills in that object's address
 * when it is missing.
 */
package br.com.jalvolor.flitbox.model

import android.location.Location
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import br.com.jalvolor.flit.core.context.ScopedAppActivity
import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.extension.keepActiveScreen
import br.com.jalvolor.flit.core.location.AddressLocation
import br.com.jalvolor.flit.core.location.LocationGPS
import br.com.jalvolor.flit.core.location.LocationManager
import br.com.jalvolor.flit.core.model.Endereco
import br.com.jalvolor.flit.core.model.Localizacao
import br.com.jalvolor.flit.core.model.SimpleLocation
import br.com.jalvolor.flit.core.utils.DispositivoUtils
import br.com.jalvolor.flit.core.utils.dialogInformation
import br.com.jalvolor.flitbox.service.TerminalService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocalizacaoTerminal(val activity: ScopedAppActivity, lifecycle: Lifecycle) : LifecycleObserver {

    /**
     * The missing-GPS warning is shown only when the terminal is not a fixed point, and only once
     * per instance.
     */
    init {
        lifecycle.addObserver(this)
        activity.launch {
            val context = UsuarioContext.getInstance()
            if (!context.pontoFixo){
                if (!DispositivoUtils.possuiGPSIntegrado(activity)) {
                    dialogInformation(activity, "Dispositivo sem GPS.\nGeolocalização ficará indisponível.")
                }
            }
        }
    }

    /**
     * Assigned in the second init block, after this object is already registered as an observer.
     */
    private val manager: LocationManager

    var localizacaoAtual: Localizacao? = null
        set(value) {
            field = value
            Log.i("LocalizacaoTerminal", "Change: $value")
        }

    var isFixo = true

    /**
     * Callbacks handed to the manager; a null GPS location is ignored, so the previous value
     * stays.
     */
    private val adreessChange: (localizacao: Localizacao)->Unit = {localizacaoAtual = it}

    private val locationChanged: (location: Location?)->Unit = {
        it?.let {
            localizacaoAtual = Localizacao.from(it)
        }
    }


    init {
        manager = LocationManager(lifecycle, activity, locationChanged, adreessChange , 10, false)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onStart() {
        Log.i("LocalizacaoTerminal", "onStart")
        activity.launch {
            //---Ao retornar para o foreground
            val context =  UsuarioContext.getInstance()
            isFixo = context.pontoFixo
            // In fixed mode, restart pauses the manager and loads the stored location instead of
            // using GPS.
            if (isFixo) {
                restart()
                return@launch
            }
            if(!DispositivoUtils.possuiGPSIntegrado(activity)) {
                activity.keepActiveScreen()
                return@launch
            }
            // Without permission the manager is not restarted, but the screen is still kept
            // active.
            if (LocationGPS.checkPermission(activity))
                restart()
            activity.keepActiveScreen()
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onStop() {
        Log.i("LocalizacaoTerminal", "onStop")
    }

    suspend fun check() {
        withContext(Dispatchers.Main) {
            //---Ao retornar para interface de monitor
            val context =  UsuarioContext.getInstance()
            val isFixoTmp = context.pontoFixo
            // If the mode is unchanged there is no restart, only the address check; e.g. a flip
            // from false to true pauses GPS and loads the fixed location.
            if (isFixo == isFixoTmp) {
                checkEndereco()
                return@withContext
            }
            isFixo = isFixoTmp
            restart()
            checkEndereco()
        }

    }

    private suspend fun restart() {
        withContext(Dispatchers.Main) {
            Log.i("LocalizacaoTerminal", "restart")
            val context =  UsuarioContext.getInstance()
            // Re-reads the flag itself, so it acts on the current setting whichever caller invoked
            // it.
            isFixo = context.pontoFixo
            if (!isFixo) {
                manager.cleanAndRestart()
                return@withContext
            }
            manager.pause()
            loadLocalizacaoFixa()
        }

    }


    private suspend fun loadLocalizacaoFixa() {
        withContext(Dispatchers.Main) {
            Log.i("LocalizacaoTerminal", "loadLocalizacaoFixa")
            // The service call runs on IO and its result is assigned back on Main. A null result
            // makes checkEndereco return early.
            localizacaoAtual = withContext(Dispatchers.IO) {
                TerminalService().getLocalizacao()
            }
            checkEndereco()
        }

    }

    private suspend fun checkEndereco() {
        withContext(Dispatchers.Main) {
            val localizacao = localizacaoAtual
            if (localizacao == null) return@withContext
            // A zero latitude or longitude counts as no position, so no address lookup is made.
            if (localizacao.latitude==0.0||localizacao.longitude==0.0) return@withContext
            // Launches a separate coroutine, so checkEndereco returns before the lookup finishes.
            // The address is written to the captured object, not to whatever localizacaoAtual
            // holds later.
            val setAddress = {
                activity.launch {
                    val address = AddressLocation(activity).getByLocaltion(SimpleLocation(localizacao.latitude, localizacao.longitude))
                    localizacao.endereco = Endereco.of(address)
                    Log.i("LocalizacaoTerminal", "Change: $localizacaoAtual")
                }
            }
            // An existing address is never looked up again.
            if (localizacao.endereco!=null) return@withContext
            if (!isFixo) {
                setAddress()
                return@withContext
            }
            val perimetro = UsuarioContext.getInstance().perimetro
            val usuario =  UsuarioContext.getInstance()
            Log.i("LocalizacaoTerminal", usuario.perimetro.toString())
            // In fixed mode, the address is resolved only while the perimeter is active.
            if (perimetro.ativo)
                setAddress()
        }



    }
}
