/*
 * Tests the location manager and receivers, perimeter status, the best-location filter, map
 * markers, device registration and DispositivoUtils, using Robolectric shadows of the system
 * services. naMain runs suspend code on the main dispatcher and returns or rethrows its outcome.
 * local builds fixes at one fixed spot, so only accuracy, time and provider vary.
 */
package br.com.jalvolor.flit.core

import android.content.Intent
import android.content.pm.PackageManager.FEATURE_LOCATION_GPS
import android.location.Address
import android.location.Location
import android.location.LocationManager.*
import android.provider.Settings.*
import androidx.appcompat.app.AppCompatActivity
import br.com.jalvolor.flit.core.extension.markerPosision
import br.com.jalvolor.flit.core.location.LocationAnalize
import br.com.jalvolor.flit.core.location.LocationManager
import br.com.jalvolor.flit.core.model.*
import br.com.jalvolor.flit.core.model.StatusPerimetro.*
import br.com.jalvolor.flit.core.preference.DevicePreference
import br.com.jalvolor.flit.core.receiver.*
import br.com.jalvolor.flit.core.service.DispositivoService
import br.com.jalvolor.flit.core.utils.*
import br.com.jalvolor.flitbox.FlitTest
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import flitstubs.FirebaseBackend
import java.util.Locale
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The block runs on MainScope. runCatching captures any failure, and getOrThrow rethrows it in the
 * test thread once esperar sees a result.
 */
fun <T> FlitTest.naMain(bloco: suspend () -> T): T {
    var r: Result<T>? = null
    MainScope().launch { r = runCatching { bloco() } }
    esperar { r != null }
    return r!!.getOrThrow()
}

/**
 * Shared across tests, so each new fix has a later elapsed time than every fix before it.
 */
private var relogio = 0L

private fun local(precisao: Float, segundos: Long, provedor: String = GPS_PROVIDER) = Location(provedor).apply {
    latitude = -23.5; longitude = -46.6; accuracy = precisao
    // time is a fixed epoch plus segundos. elapsedRealtimeNanos moves 3 s per fix whatever
    // segundos is.
    time = 1_700_000_000_000 + segundos * 1000; elapsedRealtimeNanos = ++relogio * 3_000_000_000
}

class DispositivoLocalizacaoTest : FlitTest() {
    /**
     * A shadow of the system LocationManager, used to inject fixes and inspect the listeners.
     */
    private val gps get() = shadowOf(app.getSystemService(android.location.LocationManager::class.java))

    /** Posições do GPS; PROVIDERS_CHANGED reinicia a análise. */
    @Test fun localizacaoDoGpsReiniciadaAoMudarProvedor() {
        val tela = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        val posicoes = mutableListOf<Location?>()
        var comEndereco: Localizacao? = null
        // The first lambda collects positions and the second keeps the Localizacao reported.
        val gerente = LocationManager(tela.get().lifecycle, tela.get(), { posicoes += it }, { comEndereco = it })
        tela.start().resume()
        // Updates are requested only once the activity resumes.
        esperar { gps.getLocationUpdateListeners().isNotEmpty() }
        gps.simulateLocation(local(10f, 0))
        gps.simulateLocation(local(50f, 0))
        esperar { comEndereco != null }
        app.sendBroadcast(Intent(PROVIDERS_CHANGED_ACTION))
        gps.simulateLocation(local(50f, 0))
        // Two of the three fixes reach posicoes, and the one after the provider-change reset
        // leaves precision at 50.
        esperar { posicoes.size == 2 }
        assertEquals(50f, gerente.localizacao.precisao.toFloat())
        tela.pause().stop()
        // Stopping the activity removes the listener, because the manager follows the lifecycle.
        assertTrue(gps.getLocationUpdateListeners().isEmpty())
        // Endereco.of turns the full state name into its code.
        assertEquals("SP", Endereco.of(Address(Locale.ROOT).apply { adminArea = "São Paulo" })!!.estado)
    }

    /** Receptores de GPS e modo avião. */
    @Test fun receptoresDeGpsEModoAviao() {
        val estados = mutableListOf<Boolean>()
        // Both receivers append to one list, so the order of events is checked too.
        val receptores = listOf(LocationGPSReceiver(app) { estados += it }, AirPlaneReceiver(app) { estados += it })
        receptores.forEach { it.start() }
        // Disabling GPS should report false, and turning airplane mode on should report true.
        gps.setProviderEnabled(GPS_PROVIDER, false)
        app.sendBroadcast(Intent(MODE_CHANGED_ACTION))
        android.provider.Settings.System.putInt(app.contentResolver, Global.AIRPLANE_MODE_ON, 1)
        app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        esperar { estados.size == 2 }
        receptores.forEach { it.stop() }
        // After stop, a further mode change must not add to the list.
        app.sendBroadcast(Intent(MODE_CHANGED_ACTION))
        esperar(1) { true }
        assertEquals(listOf(false, true), estados)
    }

    /** Rule: status do perímetro (dentro, fora, inativo). */
    @Test fun statusDoPerimetro() {
        val p = Perimetro("p", -23.5, -46.6, 50.0, true)
        // The radius is 50 m. A shift of 0.0003° in latitude is about 33 m (inside) and 0.0006° is
        // about 67 m (outside). An inactive perimeter is FORA even at its center.
        assertEquals(listOf(DENTRO, FORA, FORA), listOf(p.verificarStatus(-23.5003, -46.6),
            p.verificarStatus(-23.5006, -46.6), Perimetro.inativo().verificarStatus(-23.5, -46.6)))
    }

    /** Rule: regras de melhor localização. */
    @Test fun melhorLocalizacao() {
        val a = LocationAnalize(app)
        // The fixes are fed in order, so each answer depends on those accepted before. Network
        // fixes and the 300 m fix are refused, and a much later 900 m fix is taken.
        val r = listOf(local(30f, 100), local(5f, 30), local(20f, 90), local(25f, 90), local(40f, 95),
            local(50f, 96, "network"), local(300f, 97), local(900f, 200)).map { a.isValid(it) }
        assertEquals(listOf(true, false, true, false, true, false, false, true), r)
        a.clear()
        // clear forgets the earlier fixes, so even a 999 m fix is accepted.
        assertTrue(a.isValid(local(999f, 0)))
    }

    /** markerPosision nas duas formas. */
    @Test fun mapaComPosicaoEPerimetro() {
        val mapa = GoogleMap()
        val perto = Localizacao.of(local(150f, 0), null)
        naMain { mapa.markerPosision(perto) }
        // With a position only, the map gets a 150 m accuracy circle and a 4 m circle, with the
        // camera at zoom 18.
        assertEquals(listOf(150.0, 4.0), mapa.circles.map { it.radius })
        assertEquals(18f, mapa.cameraPosition!!.zoom)
        val perimetro = Perimetro("p", -23.0, -46.0, 80.0, true)
        naMain { mapa.markerPosision(app, perimetro, perto) }
        // With a perimeter and a position, only the perimeter circle is drawn, and one marker and
        // the camera sit on the position.
        assertEquals(listOf(80.0), mapa.circles.map { it.radius })
        assertEquals(List(2) { LatLng(-23.5, -46.6) }, listOf(mapa.markers.single().position, mapa.cameraPosition!!.target))
        naMain { mapa.markerPosision(app, perimetro) }
        // With no position, the camera centers on the perimeter and no marker is left.
        assertEquals(LatLng(-23.0, -46.0), mapa.cameraPosition!!.target)
        assertTrue(mapa.markers.isEmpty())
    }

    /** Registro do aparelho e DispositivoUtils. */
    @Test fun dispositivoRegistradoPorCodigoDoApp() {
        entrarComoTerminal()
        val tela = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        assertTrue(AppDevice.checkPlayServices(tela))
        val id = DispositivoUtils.getDeviceId(app)
        val servico = DispositivoService(tela)
        val doc = "dispositivos/t1/dispositivos/${DevicePreference(app).id}"
        // The first check creates the document, and a second one leaves version at 1.
        naMain { servico.check() }
        esperar { servidor(doc) != null }
        naMain { servico.check() }
        assertEquals(listOf(id, 1L), listOf(servidor(doc)!!["device_id"], servidor(doc)!!["version"]))
        // Changing app_info on the server makes the next check write again, raising version to 2
        // and setting code to 53.
        FirebaseBackend.get().commit(doc) { it!! + ("app_info" to mapOf("code" to 52L)) }
        naMain { servico.check() }
        esperar { servidor(doc)!!["version"] == 2L }
        assertEquals(53L, (servidor(doc)!!["app_info"] as Map<*, *>)["code"])
        // connected follows each conexao toggle.
        assertEquals(listOf(false, true), listOf(false, true).map { conexao(it); DispositivoUtils.getConectivityInfo(app).connected })
        Secure.putInt(app.contentResolver, Secure.LOCATION_MODE, Secure.LOCATION_MODE_BATTERY_SAVING)
        // BATTERY_SAVING is setting value 2 and maps to the enum entry in that position.
        assertEquals(DispositivoUtils.LocationMode.BATTERY_SAVING, DispositivoUtils.locationMode(tela))
        shadowOf(app.packageManager).setSystemFeature(FEATURE_LOCATION_GPS, true)
        assertTrue(DispositivoUtils.possuiGPSIntegrado(app))
    }
}
