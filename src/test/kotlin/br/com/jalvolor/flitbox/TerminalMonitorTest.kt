/*
 * Tests of terminal monitoring: the idle rest screen that pauses the camera, the status heartbeat
 * written to the Realtime Database fake, and the location attached to punches for fixed and mobile
 * terminals. semear merges fields into a seeded document before the activity opens.
 * localDaMarcacao punches by PIN, confirms, and returns the saved location. dialogoDoLogo taps the
 * logo and returns the text of the dialog it opens.
 */
package br.com.jalvolor.flitbox

import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import br.com.jalvolor.flit.core.custom.ButtonLoading
import br.com.jalvolor.flitbox.ui.activity.DescansoFragment
import br.com.jalvolor.flitbox.ui.activity.MainActivity
import com.google.android.material.button.MaterialButton
import com.otaliastudios.cameraview.CameraView
import flitstubs.FirebaseBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class TerminalMonitorTest : FlitTest() {

    /**
     * The document must already exist (it!!). Given fields replace whole top-level values, so a
     * new "parametros" map drops the old keys.
     */
    private fun semear(path: String, vararg campos: Pair<String, Any?>) = FirebaseBackend.get().commit(path) { it!! + campos }

    /** After modo_espera_minutos idle the rest screen pauses the camera; closing it or a touch restarts the count. */
    @Test fun descansoAposOciosidade() {
        // Photography is enabled so the camera view is present.
        semear("contas/c1/empresas/e1", "parametros" to mapOf("permitir_fotografar_flit_tab" to true))
        val main = abrirPrincipal()
        val camera = main.findViewById<CameraView>(R.id.camera_kitkat_view)
        val relogio = shadowOf(Looper.getMainLooper())
        fun descanso() = main.supportFragmentManager.findFragmentByTag(DescansoFragment.TAG)
        esperar { camera.isOpened }
        // 290 s and then 20 s more fall on either side of the idle limit, expected to be 300 s.
        relogio.idleFor(Duration.ofSeconds(290))
        assertNull(descanso())
        relogio.idleFor(Duration.ofSeconds(20))
        assertNotNull(descanso())
        assertFalse(camera.isOpened)
        // The first round closes the rest screen and waits out the limit again. The second round
        // also touches at 290 s, which must restart the count.
        for (toque in listOf(false, true)) {
            descanso()!!.requireView().findViewById<MaterialButton>(R.id.fragment_sleep_fechar_button).performClick()
            esperar { descanso() == null && camera.isOpened }
            relogio.idleFor(Duration.ofSeconds(290))
            if (toque) {
                main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
                // 290 s after the touch is still below the limit, so no rest screen appears.
                relogio.idleFor(Duration.ofSeconds(290))
                assertNull(descanso())
            }
            // 20 s more passes the restarted limit, so the rest screen returns.
            relogio.idleFor(Duration.ofSeconds(20))
            assertNotNull(descanso())
        }
    }

    /** The terminal writes ativo + server time on resume and every frequencia_atualizacao_ms period, ativo false on pause
     *  (a new period read while paused leaves it false); back from stop the screen stays on. */
    @Test fun statusDoTerminalNoRealtimeDatabase() {
        // A 1000 ms heartbeat period is seeded before the activity reads it.
        FirebaseBackend.get().updateDatabase { mapOf("parametros" to mapOf("frequencia_atualizacao_ms" to 1000L)) }
        entrarComoTerminal()
        val inicio = System.currentTimeMillis()
        // Built directly instead of through the shared helper, so the test controls pause, stop
        // and restart.
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun status() = ((FirebaseBackend.get().database() as Map<*, *>)["c1"] as Map<*, *>?)?.get("t1") as Map<*, *>?
        try {
            val datas = sortedSetOf<Long>()
            // Collects the distinct timestamps seen while ativo is true until there are six of
            // them.
            esperar(40) { status()?.takeIf { it["ativo"] == true }?.let { datas += it["data"] as Long }; datas.size >= 6 }
            // Six writes 1 s apart span about 5 s. They must start no earlier than the test and
            // span less than 10000 ms.
            assertTrue("$datas", datas.first() >= inicio && datas.last() - datas.first() < 10000)
            // The period is changed right before the pause, so it is read while paused.
            FirebaseBackend.get().updateDatabase { (it as Map<*, *>) + ("parametros" to mapOf("frequencia_atualizacao_ms" to 2000L)) }
            tela.pause()
            esperar { status()!!["ativo"] == false }
            // 3 s of looper time plus 1 s of wall time is longer than the new 2000 ms period, yet
            // ativo must stay false.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); Thread.sleep(1000)
            assertEquals(false, status()!!["ativo"])
            tela.stop().restart().resume()
            // After stop and restart, the window keeps FLAG_KEEP_SCREEN_ON.
            assertTrue(tela.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        } finally {
            // Cleanup ignores failures because the activity may already be past any lifecycle
            // step.
            runCatching { tela.pause() }; runCatching { tela.stop().destroy() }
        }
    }

    /** A fixed terminal punches with its address's coordinates and the logo shows "Tipo: Fixo". */
    @Test fun terminalFixoUsaCoordenadasDoEndereco() {
        semear("dispositivos/t1", "endereco" to mapOf("latitude" to -23.5, "longitude" to -46.6))
        val main = abrirPrincipal()
        // A fixed terminal reports the address coordinates with provider "FIXO".
        assertEquals(listOf(-23.5, -46.6, "FIXO"), localDaMarcacao(main))
        // With no address text, the dialog shows it as unavailable.
        assertEquals("Tipo: Fixo\nEndereço: Indisponível", dialogoDoLogo(main))
    }

    /** A mobile terminal punches with the location provider's fix and the logo shows "Tipo: Móvel". */
    @Test fun terminalMovelUsaProvedorDeLocalizacao() {
        // The whole parametros map is replaced, so the idle minutes are restated alongside the GPS
        // flag.
        semear("dispositivos/t1", "parametros" to mapOf("utilizar_endereco_gps" to true, "modo_espera_minutos" to 5))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        // GPS is declared present and location mode set to high accuracy so the app registers for
        // updates.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
        val main = abrirPrincipal()
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        esperar { gps.locationUpdateListeners.isNotEmpty() }
        // The fix carries the current time so it is not treated as stale.
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = -22.9; longitude = -43.2; time = System.currentTimeMillis() })
        assertEquals(listOf(-22.9, -43.2, "gps"), localDaMarcacao(main))
        assertTrue(dialogoDoLogo(main).startsWith("Tipo: Móvel\nEndereço: "))
    }

    private fun localDaMarcacao(main: MainActivity): List<Any?> {
        marcarPorPin(main)
        main.findViewById<ButtonLoading>(R.id.confirmar_button).performClick()
        esperar { FirebaseBackend.get().collection("contas/c1/marcacoes").isNotEmpty() }
        // single() fails unless exactly one punch was saved. The location map holds latitude,
        // longitude and provider.
        val local = FirebaseBackend.get().collection("contas/c1/marcacoes").values.single()["localizacao"] as Map<*, *>
        return listOf(local["latitude"], local["longitude"], local["provider"])
    }

    private fun dialogoDoLogo(main: MainActivity): String {
        main.findViewById<ImageView>(R.id.logo_image).performClick()
        // The logo click is expected to open an AlertDialog synchronously, since there is no wait
        // before this cast.
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.flittab_localizacao_title), dialogo.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        return dialogo.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }
}
