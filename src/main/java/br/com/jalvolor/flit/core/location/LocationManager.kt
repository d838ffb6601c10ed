/*
 * Wraps a LocationGPS tracker so that each reported fix is appended to an in-memory history,
 * passed to onLocationChanged, and then turned into an address by a coroutine launched in this
 * ScopedAppDefault scope. The resolved address is sent to addressChanged. Because it registers as
 * a lifecycle observer, tracking starts on ON_START and stops on ON_STOP when autoStartStop is
 * true. pause and cleanAndRestart give manual control.
 */
package br.com.jalvolor.flit.core.location

import android.app.Activity
import android.location.Location
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import br.com.jalvolor.flit.core.context.ScopedAppDefault
import br.com.jalvolor.flit.core.model.Endereco
import br.com.jalvolor.flit.core.model.Localizacao
import br.com.jalvolor.flit.core.model.SimpleLocation
import kotlinx.coroutines.launch

class LocationManager(lifecycle: Lifecycle,
                      val activity: Activity,
                      val onLocationChanged: (Location?) -> Unit,
                      val addressChanged: (Localizacao) -> Unit,
                      minDistance: Int? = null,
                      val autoStartStop: Boolean = true) : ScopedAppDefault(), LifecycleObserver {

    /**
     * The last resolved address, shared by the lookup coroutines and the localizacao getter; it is
     * null until a lookup finishes and after cleanAndRestart.
     */
    private var _endereco: Endereco? = null
    private val _locations: MutableList<Location> = mutableListOf()

    // Stores the new location and resolves its address in the background
    private val locationChange : (Location) -> Unit = {
        Log.i("LocationManager", "Localização: ${it}")
        _locations.add(it)
        onLocationChanged(it)
        launch {
            // The lookup runs off the callback path, so onLocationChanged has already fired for
            // this fix before its address is known.
            val address = AddressLocation(activity).getByLocaltion(SimpleLocation(it))
            // Each finished lookup overwrites this field, so it holds the address from whichever
            // lookup completed most recently.
            _endereco = Endereco.of(address)
            addressChanged(Localizacao.of(it, _endereco))
        }
    }

    /**
     * Pairs the newest fix with the latest resolved address; with no fixes yet it passes null for
     * the location.
     */
    val localizacao : Localizacao
        get() = Localizacao.of(_locations.lastOrNull(), _endereco)

    val last : Location?
        get() = _locations.lastOrNull()

    private val onEnabled : (String) -> Unit = {
        Log.i("LocationManager", "onEnabled")
    }

    private val onError : (String) -> Unit = {
        Log.i("LocationManager", "onError")
    }

    private val locationGPS : LocationGPS

    init {
        lifecycle.addObserver(this)
        locationGPS = LocationGPS(activity, this, minDistance, locationChange, onEnabled, onError)
    }

    fun pause() {
        Log.i("LocationManager", "pause")
        locationGPS.stop()
    }

    /**
     * Empties the history and address, then tells the listener there is no position by passing
     * null; addressChanged is not called here.
     */
    fun cleanAndRestart() {
        _locations.clear()
        _endereco = null
        onLocationChanged(null)
        locationGPS.start()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onStart() {
        // With autoStartStop false, only pause and cleanAndRestart start or stop the tracker.
        if(!autoStartStop) return
        Log.i("LocationManager", "onStart")
        locationGPS.start()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onStop() {
        if(!autoStartStop) return
        Log.i("LocationManager", "onStop")
        locationGPS.stop()
    }
}
