/*
 * Robolectric tests of the terminal's access flow: splash routing, PIN login with its masks and
 * errors, device registration, forced logoff when a newer device appears, remote deactivation, and
 * the converters behind them. Extra terminals are seeded next to t1: t2 has a PIN but no sign-in
 * account, t3 carries GPS settings, and t4 has no parametros. esperarTela drains the activities
 * started so far until one of the wanted class appears. servidorAltera edits the server copy
 * directly, so the app sees those changes only through its listeners.
 */
package br.com.jalvolor.flitbox

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import br.com.jalvolor.flit.core.custom.ButtonLoading
import br.com.jalvolor.flit.core.custom.Mask
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.firebase.QueryMonitor
import br.com.jalvolor.flit.core.utils.DispositivoUtils
import br.com.jalvolor.flitbox.firebase.converter.TerminalConverter
import br.com.jalvolor.flitbox.service.ControleAcessoDispositivo
import br.com.jalvolor.flitbox.service.TerminalService
import br.com.jalvolor.flitbox.ui.activity.LoginPinActivity
import br.com.jalvolor.flitbox.ui.activity.MainActivity
import br.com.pelvivex.flit.autenticacao.ui.SpashActivity
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import flitstubs.FirebaseBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Date

class AcessoTerminalTest : FlitTest() {
    /**
     * t2 shares the company but lacks autenticacao_id. t3 sets a wait of 0 and turns GPS on. t4
     * has only its refs, so converters fall back to defaults.
     */
    override val documentos = SEMENTE + mapOf(
        "dispositivos/t2" to mapOf("pin" to "5555", "conta_ref" to CONTA, "empresa_ref" to EMPRESA, "excluido" to false),
        "dispositivos/t3" to mapOf("autenticacao_id" to "u3", "conta_ref" to CONTA, "empresa_ref" to EMPRESA,
            "parametros" to mapOf("modo_espera_minutos" to 0, "utilizar_endereco_gps" to true),
            "endereco" to mapOf("latitude" to -23.5, "longitude" to -46.6)),
        "dispositivos/t4" to mapOf("autenticacao_id" to "u4", "conta_ref" to CONTA, "empresa_ref" to EMPRESA))

    private fun texto(id: Int) = app.getString(id)

    private fun esperarTela(classe: Class<*>): Intent {
        var achada: Intent? = null
        // nextStartedActivity returns null when the queue is empty, which ends the sequence.
        // Intents ahead of the match are consumed and lost, and polling lasts up to 60 s.
        esperar(60) { achada = generateSequence { shadowOf(app).nextStartedActivity }.find { it.component?.className == classe.name }; achada != null }
        return achada!!
    }

    /**
     * A missing document starts from an empty map, and the given fields overwrite existing ones.
     */
    private fun servidorAltera(path: String, campos: Map<String, Any?>) =
        FirebaseBackend.get().commit(path) { it.orEmpty() + campos }

    /** The splash sends a signed-out device and an invalid terminal to login, an authenticated one to the main screen. */
    @Test fun inicioEncaminhaPeloEstadoDoTerminal() {
        // Signed out, the splash opens login.
        abrir(SpashActivity::class.java)
        esperarTela(LoginPinActivity::class.java)
        entrarComoTerminal()
        // A terminal marked excluido is sent to login even while signed in.
        servidorAltera("dispositivos/t1", mapOf("excluido" to true))
        abrir(SpashActivity::class.java)
        esperarTela(LoginPinActivity::class.java)
        servidorAltera("dispositivos/t1", mapOf("excluido" to false))
        val splash = abrir(SpashActivity::class.java)
        esperarTela(MainActivity::class.java)
        // Once the terminal is valid, the splash opens the main screen and finishes itself.
        assertTrue(splash.isFinishing)
    }

    /** Masks, PIN gate, site link, errors under the right field, then login and device registration. */
    @Test fun loginDoTerminalMascaraErrosERegistroDoDispositivo() {
        val login = abrir(LoginPinActivity::class.java)
        val ok = login.findViewById<ButtonLoading>(R.id.ok_button)
        val cnpj = login.findViewById<TextInputEditText>(R.id.cnpjcpf_text)
        val cnpjPai = login.findViewById<TextInputLayout>(R.id.cnpj_parent_text)
        val pin = login.findViewById<TextInputEditText>(R.id.pin_text)
        val pinPai = login.findViewById<TextInputLayout>(R.id.pin_parent_text)
        // The OK button stays disabled while the fields are empty.
        assertFalse(ok.isEnabled)
        fun mascara(valor: String): Pair<String, String> {
            // Moving focus off the document field applies the mask: 11 digits become a CPF and 14
            // a CNPJ. Any other count is left as bare digits with the generic hint, so "1.2-3"
            // becomes "123".
            cnpj.setText(valor); cnpj.requestFocus(); pin.requestFocus()
            return cnpj.text.toString() to cnpjPai.hint.toString()
        }
        assertEquals("123.456.789-01" to texto(R.string.cpf_hint_text), mascara("12345678901"))
        assertEquals("12.345.678/0001-90" to texto(R.string.cnpj_hint_text), mascara(CNPJ))
        assertEquals("123" to texto(R.string.cnpj_cpf_hint_text), mascara("1.2-3"))

        // The purchase link opens the site URL in a VIEW intent.
        login.findViewById<TextView>(R.id.adquira_aqui_label).performClick()
        val site = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to texto(R.string.flit_site_url), site.action to site.dataString)

        fun entrar(doc: String, senha: String) {
            cnpj.setText(doc); pin.setText(senha)
            assertTrue(ok.isEnabled)
            ok.performClick()
        }
        // An unknown CNPJ puts the error on the document field. Waiting for ok to be clickable
        // again means loading has ended.
        entrar("99999999000199", PIN_TERMINAL)
        esperar { cnpj.error != null && ok.isClickable }
        assertEquals(texto(R.string.terminal_empresa_nao_encontrado_error_message), cnpj.error.toString())
        // The right company with t2's PIN is reported as terminal not found, under the PIN field.
        entrar(CNPJ, "5555")
        esperar { pinPai.error != null && ok.isClickable }
        assertEquals(texto(R.string.terminal_nao_encontrado_error_text), pinPai.error.toString())
        // Editing the PIN clears its error.
        pin.append("1")
        assertNull(pinPai.error)

        // Correct credentials open the main screen, sign in as the terminal's account, and
        // register this device under the terminal.
        entrar(CNPJ, PIN_TERMINAL)
        esperarTela(MainActivity::class.java)
        assertEquals(UID, FirebaseAuth.getInstance().currentUser?.uid)
        val id = DispositivoUtils.getDeviceId(app)
        assertEquals(id, servidor("dispositivos/t1/dispositivos/$id")?.get("device_id"))
    }

    /** The own device record is checked, a newer device forces the logoff dialog; OK signs out to login. */
    @Test fun outroDispositivoMaisNovoForcaDesconexao() {
        val id = DispositivoUtils.getDeviceId(app)
        val registro = "dispositivos/t1/dispositivos/$id"
        // Pre-seeds this device's record with an old date and app code 1.
        servidorAltera(registro, mapOf("device_id" to id, "date" to Timestamp(Date(1000)), "app_info" to mapOf("code" to 1L)))
        val main = abrirPrincipal()
        // The app rewrites its own record's app_info code once it starts.
        esperar(60) { (servidor(registro)?.get("app_info") as? Map<*, *>)?.get("code") == 53L }
        // A record dated one minute ahead counts as the newest device, so this one must
        // disconnect.
        FirebaseFirestore.getInstance().collection("dispositivos/t1/dispositivos").document("outro")
            .set(mapOf("device_id" to "outro", "date" to Timestamp(Date(System.currentTimeMillis() + 60000))))
        esperar { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(texto(R.string.desconexao_title), shadowOf(dialogo).title.toString())
        assertEquals(texto(R.string.desconexao_message), shadowOf(dialogo).message.toString())
        // Confirming signs out, opens login and finishes the main screen.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperarTela(LoginPinActivity::class.java)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(main.isFinishing)
    }

    /** A newer device found first stays so on the snapshots after a stop and start, which replace the cache. */
    @Test fun dispositivoMaisNovoSegueAposStopEStart() {
        entrarComoTerminal()
        // The newer device exists before monitoring starts.
        servidorAltera("dispositivos/t1/dispositivos/outro", mapOf("device_id" to "outro", "date" to Timestamp(Date(System.currentTimeMillis() + 60000))))
        val tela = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        var desconectar = 0; var valido = 0; var vistas = 0
        // Sorted newest first with one result, so only the most recent device is seen.
        val query = rodar { FirebaseCollection.dispositivosUsuario() }.orderBy("date", Query.Direction.DESCENDING).limit(1)
        val monitor = QueryMonitor(tela.get().lifecycle, query, {}, { vistas++ }, { it.id })
        rodar { ControleAcessoDispositivo(app, tela.get().lifecycle, { desconectar++ }, { valido++ }).start() }
        // The control reports a disconnect once and never reports a valid device.
        esperar { desconectar == 1 }
        shadowOf(Looper.getMainLooper()).idle()
        val antes = vistas
        // Stopping and starting re-attaches the listeners, and a growing vistas shows that a fresh
        // snapshot arrived.
        tela.pause().stop().restart().resume()
        esperar { vistas > antes }
        shadowOf(Looper.getMainLooper()).idle()
        // After the new snapshot the newest device is still "outro", and the disconnect callback
        // has not fired a second time.
        assertEquals(listOf(listOf("outro"), 1, 0), listOf(monitor.documents, desconectar, valido))
        tela.pause().stop().destroy()
    }

    /** The terminal deactivated on the server while the main screen runs sends it to login. */
    @Test fun desativacaoRemotaLevaAoLogin() {
        val main = abrirPrincipal()
        // Written through the client with merge, so only excluido changes.
        FirebaseFirestore.getInstance().collection("dispositivos").document("t1")
            .set(mapOf("excluido" to true), SetOptions.merge())
        esperarTela(LoginPinActivity::class.java)
        assertTrue(main.isFinishing)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    /** The CPF/CNPJ mask rules. */
    @Test fun mascaraConverteEDesconverte() {
        // unConvert keeps only the digits.
        assertEquals("12345678000190", Mask.unConvert("12.345.678/0001-90"))
        assertEquals("11987654321", Mask.unConvert("(11) 98765-4321"))
        assertEquals("123.456.789-01", Mask.convert("123.456.78901", "###.###.###-##"))
        // Input shorter than the mask stops where the digits run out, so four digits fill "###.#".
        assertEquals("123.4", Mask.convert("1234", "###.###.###-##"))
        assertEquals("1234", Mask.convert("1234", "###.###", "12345"))
    }

    /** TerminalService.autenticar's outcomes: network, unknown terminal, invalid terminal, success. */
    @Test fun autenticarDistingueFalhas() {
        conexao(false)
        // Offline, the result is false and carries the network error text.
        assertEquals(false to texto(R.string.falha_conexao_internet_error_text), rodar { TerminalService.autenticar(app, PIN_TERMINAL) })
        conexao(true)
        // t2's PIN is reported as not found.
        assertEquals(false to texto(R.string.terminal_nao_encontrado_error_text), rodar { TerminalService.autenticar(app, "5555") })
        servidorAltera("dispositivos/t1", mapOf("excluido" to true))
        // An excluded terminal fails and leaves nobody signed in.
        assertFalse(rodar { TerminalService.autenticar(app, PIN_TERMINAL) }.first)
        assertNull(FirebaseAuth.getInstance().currentUser)
        servidorAltera("dispositivos/t1", mapOf("excluido" to false))
        assertTrue(rodar { TerminalService.autenticar(app, PIN_TERMINAL) }.first)
        assertEquals(UID, FirebaseAuth.getInstance().currentUser?.uid)
    }

    /** TerminalConverter's defaults for the wait time, fixed mode and perimeter. */
    @Test fun conversorDoTerminalAplicaPadroes() {
        val t1 = rodar { TerminalConverter().of(UID) }!!
        val t3 = rodar { TerminalConverter().of("u3") }!!
        val t4 = rodar { TerminalConverter().of("u4") }!!
        // t1 keeps its 5 minutes, while t3's 0 and t4's missing value both become 15.
        assertEquals(listOf(5, 15, 15), listOf(t1, t3, t4).map { it.modoEsperaMinutos })
        // pontoFixo is true without GPS settings and false when utilizar_endereco_gps is on.
        assertEquals(listOf(true, false), listOf(t4, t3).map { it.pontoFixo })
        // t3's perimeter is active at its endereco coordinates, while t4, with no address, has it
        // off.
        assertEquals(listOf(true, -23.5, -46.6), t3.perimetro.run { listOf(ativo, latitude, longitude) })
        assertFalse(t4.perimetro.ativo)
    }
}
