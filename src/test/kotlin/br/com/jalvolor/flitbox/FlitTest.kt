/*
 * Robolectric base for the app tests. Each test gets a fresh backend directory seeded from
 * documentos, the app's statics reset with onCreate run again, and helpers to open screens, wait,
 * run suspend code, drive the keypad and toggle the network. iniciarApp writes the Firestore and
 * auth seeds and a camera image before each test, and fecharTelas destroys every screen opened
 * through abrir. esperar is the shared loop: it advances the main looper in small steps and
 * sleeps, so background threads and Firebase callbacks can finish. The companion holds the seed
 * data and constants that all subclasses share.
 */
package br.com.jalvolor.flitbox

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import androidx.cardview.widget.CardView
import androidx.test.core.app.ApplicationProvider
import br.com.jalvolor.AppInit
import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.custom.ButtonLoading
import br.com.jalvolor.flit.core.dao.AppDatabase
import br.com.jalvolor.flitbox.ui.activity.MainActivity
import com.google.android.material.button.MaterialButton
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import flitstubs.FirebaseBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Base of the tests: a seeded backend, the app started as Android does, and helpers to drive it. */
@RunWith(RobolectricTestRunner::class)
abstract class FlitTest {
    /**
     * The Robolectric application, cast to AppInit.
     */
    val app: AppInit get() = ApplicationProvider.getApplicationContext()
    lateinit var backend: File
    /**
     * Controllers opened through abrir, closed in reverse order at teardown.
     */
    private val telas = mutableListOf<ActivityController<*>>()

    /** Firestore documents by path; ref(), time() make typed values. */
    open val documentos: Map<String, Map<String, Any?>> = SEMENTE

    @Before
    fun iniciarApp() {
        // A new temporary directory per test keeps each test's server data apart, and its path is
        // published as a system property.
        backend = Files.createTempDirectory("flit-backend").toFile()
        System.setProperty("flit.backend.dir", backend.path)
        // documentos becomes firestore.json, and auth.json holds the single account: UID with
        // EMAIL and SENHA.
        File(backend, "firestore.json").writeText(JSONObject(documentos).toString())
        File(backend, "auth.json").writeText(JSONObject(mapOf(UID to mapOf("email" to EMAIL, "password" to SENHA))).toString())
        // Granting permissions up front keeps runtime permission prompts out of the tests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO)
        // A new process: what a previous test left in the app's statics goes away
        UsuarioContext.logout()
        // Statics are cleared before onCreate runs again, so the new start does not reuse the
        // previous test's database or Firebase instances.
        AppDatabase.destroyInstance()
        FirebaseApp.clearInstancesForTest()
        app.onCreate()
        // What the camera sees
        val foto = File(backend, "camera.jpg")
        // A blank 64x48 JPEG at quality 90, whose path is then published for the camera to read.
        foto.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        System.setProperty("flit.camera.image", foto.path)
    }

    @After
    fun fecharTelas() {
        // Reverse order closes later screens first, and runCatching keeps one already-destroyed
        // controller from failing the rest.
        telas.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        UsuarioContext.logout()
    }

    fun <T : Activity> abrir(classe: Class<T>, intent: Intent = Intent(app, classe)): T =
        Robolectric.buildActivity(classe, intent).also { telas += it }.setup().get()

    /** Runs the main thread (and lets background work go on) until the condition holds. */
    fun esperar(segundos: Int = 20, condicao: () -> Boolean) {
        // With the default of 20 s the deadline is 20 000 ms ahead, and check throws
        // IllegalStateException with the message once it passes.
        val fim = System.currentTimeMillis() + segundos * 1000
        while (!condicao()) {
            check(System.currentTimeMillis() < fim) { "condição não alcançada em ${segundos}s" }
            // Each turn advances the main looper clock by 50 ms, running due tasks, then sleeps 10
            // ms of real time so other threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Runs suspend code off the main thread while the main looper goes on. */
    fun <T> rodar(bloco: suspend CoroutineScope.() -> T): T {
        // The block runs on the IO dispatcher, so work posted back to the main thread can run
        // while esperar pumps the looper. runBlocking then only collects the finished result or
        // rethrows its exception.
        val tarefa = CoroutineScope(Dispatchers.IO).async(block = bloco)
        esperar { tarefa.isCompleted }
        return runBlocking { tarefa.await() }
    }

    /** Types Ana's PIN (11) and asks for the punch, until the confirmation card shows. */
    fun marcarPorPin(main: MainActivity) {
        // Two presses of 1 type PIN 11, the seeded user's PIN.
        tecla(main, "1").performClick(); tecla(main, "1").performClick()
        main.findViewById<ButtonLoading>(R.id.codigo_confirmar_button).performClick()
        esperar { main.findViewById<CardView>(R.id.marcacao_confirmacao_cardview).visibility == View.VISIBLE }
    }

    fun <T> Task<T>.resultado(): T {
        // result throws if the task failed.
        esperar { isComplete }
        return result
    }

    /** The terminal signed in and its main screen open, after the structural analysis closed. */
    fun abrirPrincipal(): MainActivity {
        entrarComoTerminal()
        val main = abrir(MainActivity::class.java)
        // The LoadingFragment is gone once the startup check has ended.
        esperar { main.supportFragmentManager.findFragmentByTag("LoadingFragment") == null }
        return main
    }

    /** The keypad key with this digit. */
    fun tecla(main: MainActivity, digito: String): MaterialButton {
        // Depth-first search of the view tree for the first MaterialButton with this text; !!
        // fails when the key is missing.
        fun busca(v: View): MaterialButton? = when {
            v is MaterialButton && v.text.toString() == digito -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { busca(v.getChildAt(it)) }
            else -> null
        }
        return busca(main.window.decorView)!!
    }

    fun entrarComoTerminal() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, SENHA).resultado()
    }

    fun conexao(ligada: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // A null network info means there is no active network.
        shadowOf(cm).setActiveNetworkInfo(if (ligada) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
        // The broadcast and the looper idle let connectivity receivers react before the call
        // returns.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the server holds (not the device cache). */
    fun servidor(path: String) = FirebaseBackend.get().doc(path)

    companion object {
        const val UID = "uidT1"
        const val PIN_TERMINAL = "4321"
        const val EMAIL = "4321@terminal.flitbox.local"
        const val SENHA = "flitbox-local-terminal"
        // This is the digits-only form, while SEMENTE stores the account's CNPJ with punctuation.
        const val CNPJ = "12345678000190"

        fun ref(path: String) = mapOf("\$ref" to path)

        val CONTA = ref("contas/c1")
        val EMPRESA = ref("contas/c1/empresas/e1")

        // Extra pairs are added last, so one with an existing key replaces the default.
        fun usuario(nome: String, pin: Int, vararg extra: Pair<String, Any?>) = mapOf(
            "nome" to nome, "nomeCompleto" to "$nome Silva", "pin" to pin, "email" to "${nome.lowercase()}@flit.local",
            "conta_ref" to CONTA, "empresa_ref" to EMPRESA, "excluido" to false, "status" to "Ativo") + extra

        // The company's cnpj is the digit form that the PIN login is tested with. t1's pin and
        // autenticacao_id tie PIN 4321 to the auth account UID.
        val SEMENTE: Map<String, Map<String, Any?>> = mapOf(
            "contas/c1" to mapOf("cnpj" to "12.345.678/0001-90"),
            "contas/c1/empresas/e1" to mapOf("fantasia" to "Matriz", "cnpj" to CNPJ,
                "parametros" to mapOf("permitir_fotografar_flit_tab" to false)),
            "dispositivos/t1" to mapOf("pin" to PIN_TERMINAL, "autenticacao_id" to UID, "conta_ref" to CONTA,
                "empresa_ref" to EMPRESA, "descricao" to "Portaria", "localizacao" to "Entrada", "excluido" to false,
                "parametros" to mapOf("modo_espera_minutos" to 5)),
            "usuarios/u1" to usuario("Ana", 11)
        )
    }
}
