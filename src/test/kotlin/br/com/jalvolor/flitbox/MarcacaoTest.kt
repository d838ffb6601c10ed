/*
 * Robolectric tests of the punch flow on the main screen: code entry, identification by PIN or by
 * face, the confirmation card, and the punch document written to the FirebaseBackend fake. The
 * file-level helpers drive the UI. marcar types a PIN, or presses the face button when no PIN is
 * given, and returns either the name on the confirmation card or the refusal toast. cancelar and
 * confirmar then close the card, and confirmar returns the single saved punch. The two classes
 * seed different documents on top of SEMENTE: the first company does not photograph, while the
 * second allows photographing and enables face recognition through its licences and users.
 */
package br.com.jalvolor.flitbox

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.TextView
import br.com.jalvolor.flit.core.dao.UploadFotoRoomDao
import br.com.jalvolor.flit.core.extension.resize
import br.com.jalvolor.flit.core.reconhecimento_facial.Face
import br.com.jalvolor.flitbox.ui.activity.CameraKitKatFragment
import br.com.jalvolor.flitbox.ui.activity.EmptyCameraFragment
import br.com.jalvolor.flitbox.ui.activity.MainActivity
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.karumi.dexter.DexterActivity
import flitstubs.FirebaseBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/**
 * Reads the TextView's current text as a plain String, so assertions compare it with string
 * literals.
 */
private fun MainActivity.texto(id: Int) = findViewById<TextView>(id).text.toString()
/**
 * Only View.VISIBLE counts. INVISIBLE and GONE both read as hidden, and the visibility of parent
 * views is not checked.
 */
private fun MainActivity.visivel(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
/**
 * The click runs synchronously on the test thread. Any asynchronous result has to be awaited with
 * esperar.
 */
private fun MainActivity.clicar(id: Int) = findViewById<View>(id).performClick()
/**
 * Gives minute-resolution clock text in the same HH:mm shape as the card's time field, so the two
 * can be compared directly.
 */
private fun hora() = SimpleDateFormat("HH:mm").format(Date())

/**
 * Returns the card's employee name on success, or the text of the latest toast when the punch is
 * refused.
 */
private fun FlitTest.marcar(main: MainActivity, pin: String? = null): String {
    // The toast count is taken before any key is pressed, so only a toast raised by this punch
    // ends the wait below.
    val toasts = ShadowToast.shownToastCount()
    // Each PIN character is clicked on its own key. A null PIN skips typing entirely.
    pin?.forEach { tecla(main, it.toString()).performClick() }
    // With no PIN, the face-identification button is pressed instead of the code confirm button.
    main.clicar(if (pin == null) R.id.identificar_button else R.id.codigo_confirmar_button)
    // Success shows the confirmation card and refusal shows a new toast; whichever comes first
    // ends the wait.
    esperar { main.visivel(R.id.marcacao_confirmacao_cardview) || ShadowToast.shownToastCount() > toasts }
    if (main.visivel(R.id.marcacao_confirmacao_cardview)) return main.texto(R.id.usuario_nome_text)
    // After a refusal, waits until the code field is cleared. For example, after "33" is refused
    // the next call types "44" into an empty field instead of "3344".
    esperar { main.texto(R.id.codigo_text).isEmpty() }
    return ShadowToast.getTextOfLatestToast().toString()
}

/**
 * Waits until the entry card is back and the confirmation card is hidden, so the next marcar
 * starts from code entry.
 */
private fun FlitTest.cancelar(main: MainActivity) {
    main.clicar(R.id.cancelar_button)
    esperar { main.visivel(R.id.informe_codigo_cardview) && !main.visivel(R.id.marcacao_confirmacao_cardview) }
}

/**
 * Clicks confirm, waits for the first punch to reach the server's marcacoes collection, then
 * returns its fields.
 */
private fun FlitTest.confirmar(main: MainActivity): Map<String, Any?> {
    main.clicar(R.id.confirmar_button)
    esperar { FirebaseBackend.get().collection("contas/c1/marcacoes").isNotEmpty() }
    // single() throws if the collection holds more than one punch, so each test calls this at most
    // once.
    return FirebaseBackend.get().collection("contas/c1/marcacoes").values.single()
}

/**
 * Terminal whose company does not photograph. The seed adds users who must or must not appear in
 * the roster.
 */
class MarcacaoTest : FlitTest() {
    /**
     * u2 is in another company but has the multi-company flag. u3 is inactive, u4 is excluded, u5
     * is in the other company without the flag, and u6 belongs to another account even though it
     * has the flag.
     */
    override val documentos = SEMENTE + mapOf(
        "usuarios/u2" to usuario("Bia", 22, "empresa_ref" to ref("contas/c1/empresas/e2"),
            "parametros" to mapOf("marca_ponto_multi_empresa" to true)),
        "usuarios/u3" to usuario("Caio", 33, "status" to "Inativo"),
        "usuarios/u4" to usuario("Duda", 44, "excluido" to true),
        "usuarios/u5" to usuario("Eva", 55, "empresa_ref" to ref("contas/c1/empresas/e2")),
        "usuarios/u6" to usuario("Gil", 66, "conta_ref" to ref("contas/c2"),
            "parametros" to mapOf("marca_ponto_multi_empresa" to true)))

    /** Main screen with the empty camera slot (the company does not photograph), terminal name and version. */
    @Test fun telaPrincipalSemCameraMostraTerminalEVersao() {
        val main = abrirPrincipal()
        // Without photography, the camera slot holds the empty fragment instead of the camera
        // fragment.
        assertTrue(main.supportFragmentManager.findFragmentByTag("camera_fragment") is EmptyCameraFragment)
        assertEquals("Portaria", main.texto(R.id.nome_terminal_label))
        assertEquals("1.4.2", main.texto(R.id.versao_label))
        assertTrue(main.visivel(R.id.informe_codigo_cardview))
        assertFalse(main.visivel(R.id.marcacao_confirmacao_cardview))
        // A plain numeric field; contrast with the masked text input checked when
        // ocultar_digitacao_pin is set.
        assertEquals(InputType.TYPE_CLASS_NUMBER, main.findViewById<EditText>(R.id.codigo_text).inputType)
    }

    /** A permission refused in the Dexter request closes the main screen. */
    @Test fun permissaoRecusadaFechaPrincipal() {
        // Camera permission is denied before the main activity starts, so its permission request
        // gets a refusal.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        entrarComoTerminal()
        val main = abrir(MainActivity::class.java)
        var pedido: Intent? = null
        // Polls the started activities until the Dexter one appears and keeps its intent. Any
        // other intents popped along the way are discarded.
        esperar { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == DexterActivity::class.java.name }?.also { pedido = it } != null }
        // Builds the Dexter activity from that intent so it issues the permission request the
        // shadow records.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, pedido).setup().get()
        val permissoes = shadowOf(dexter).lastRequestedPermission
        // -1 is PackageManager.PERMISSION_DENIED, used here for every requested permission.
        dexter.onRequestPermissionsResult(permissoes.requestCode, permissoes.requestedPermissions,
            permissoes.requestedPermissions.map { -1 }.toIntArray())
        esperar { main.isFinishing }
    }

    /** The roster holds the company's active employees and the account's multi-company ones, and follows the server. */
    @Test fun elencoSegueEmpresaContaEServidor() {
        val main = abrirPrincipal()
        // Refusal toast expected for every PIN outside the roster.
        val desconhecido = "Usuário não encontrado."
        assertEquals("Ana Silva", marcar(main, "11"))
        cancelar(main)
        assertEquals("Bia Silva", marcar(main, "22"))
        cancelar(main)
        // Each of these PINs is refused, so no card opens and no cancelar is needed between them.
        for (pin in listOf("33", "44", "55", "66")) assertEquals(desconhecido, marcar(main, pin))
        // Swaps active and inactive on the server between the first employee and u3.
        FirebaseBackend.get().commit("usuarios/u1") { it!! + ("status" to "Inativo") }
        FirebaseBackend.get().commit("usuarios/u3") { it!! + ("status" to "Ativo") }
        // Dropping and restoring the connection is expected to reload the roster, after which the
        // two swapped users trade results.
        conexao(false)
        conexao(true)
        assertEquals(desconhecido, marcar(main, "11"))
        assertEquals("Caio Silva", marcar(main, "33"))
    }

    /** Digit keys add to the code and backspace removes the last one; an empty code is ignored. */
    @Test fun tecladoDigitaEApaga() {
        val main = abrirPrincipal()
        // An empty code is confirmed; two seconds of main-looper time with no new toast shows it
        // was ignored.
        val toasts = ShadowToast.shownToastCount()
        main.clicar(R.id.codigo_confirmar_button)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(toasts, ShadowToast.shownToastCount())
        listOf("1", "2", "3").forEach { tecla(main, it).performClick() }
        assertEquals("123", main.texto(R.id.codigo_text))
        main.clicar(R.id.codigo_backspace_image)
        assertEquals("12", main.texto(R.id.codigo_text))
    }

    /** A PIN punch fills the confirmation card with name, code and time. */
    @Test fun marcacaoPorPinPreencheConfirmacao() {
        val main = abrirPrincipal()
        // The time is captured before the punch and again after it. Either value is accepted, so
        // crossing a minute boundary still passes.
        val antes = hora()
        assertEquals("Ana Silva", marcar(main, "11"))
        assertEquals("Código: 11", main.texto(R.id.usuario_codigo_text))
        assertTrue(main.texto(R.id.marcacao_hora_text) in setOf(antes, hora()))
        // While the confirmation card is up, the code entry card is hidden.
        assertFalse(main.visivel(R.id.informe_codigo_cardview))
    }

    /** Confirming saves the punch on the server, the queue empties and a toast names the employee. */
    @Test fun confirmarSalvaMarcacaoNoServidor() {
        val main = abrirPrincipal()
        marcar(main, "11")
        val doc = confirmar(main)
        assertEquals("usuarios/u1", (doc["usuario_ref"] as DocumentReference).path)
        assertEquals("contas/c1/empresas/e1", (doc["empresa_ref"] as DocumentReference).path)
        // Both the punch time and the sync time are stored as Firestore Timestamps.
        assertTrue(doc["datahora"] is Timestamp && doc["datahora_sync"] is Timestamp)
        // A company that does not photograph stores no photo.
        assertEquals(null, doc["foto"])
        // Snapshot of the punch flags: no recognition, no photography, and online true because the
        // connection was up.
        assertEquals(mapOf("reconhecimento_facial" to false, "reconhecimento_facial_obrigatorio" to false,
            "fotografar" to false, "online" to true), doc["parametros"])
        assertTrue((doc["dispositivo"] as Map<*, *>).isNotEmpty())
        // The toast uses the first name only, while the card shows the full name.
        esperar { ShadowToast.getTextOfLatestToast() == "Marcação realizada: Ana" }
        // Waits until code entry is back and the local Room upload queue is empty, since an online
        // punch leaves nothing queued.
        esperar { main.visivel(R.id.informe_codigo_cardview) && runBlocking { UploadFotoRoomDao(app).size() } == 0L }
    }

    /** Cancelling goes back to code entry with the code cleared. */
    @Test fun cancelarVoltaParaCodigo() {
        val main = abrirPrincipal()
        marcar(main, "11")
        cancelar(main)
        // Cancelling also clears the typed PIN.
        assertEquals("", main.texto(R.id.codigo_text))
    }

    /** A face is valid from confidence 70 and only with an id. */
    @Test fun faceValidaSoComConfiancaSetentaEId() {
        // The valid flag is always true here, so only the id and the confidence decide the result.
        fun face(id: String?, confianca: Double) = Face.convert(mapOf("id" to id, "valid" to true, "confidence" to confianca))
        // 69.9 is below the threshold, 70.0 passes it, and a null id fails even at 100.
        assertFalse(face("u1", 69.9).valido)
        assertTrue(face("u1", 70.0).valido)
        assertFalse(face(null, 100.0).valido)
    }
}

/**
 * Terminal whose company allows photographing, with face recognition licensed and set per user.
 */
class MarcacaoComFotoTest : FlitTest() {
    /**
     * The licences are listed out of time order. The only one with face recognition, time 3000, is
     * neither first nor last in the list but has the largest time.
     */
    private val licencas = listOf(1000L to false, 3000L to true, 2000L to false)
        .map { (data, rf) -> mapOf("data" to mapOf("\$time" to data), "reconhecimento_facial" to rf) }
    /**
     * Face recognition on and mandatory for the user.
     */
    private val facial = "parametros" to mapOf("reconhecimento_facial" to true, "reconhecimento_facial_obrigatorio" to true)

    /**
     * The company allows photographing, the terminal masks the PIN and has a 5-minute idle limit,
     * u7 must use the face, and u8 has recognition without it being mandatory.
     */
    override val documentos = SEMENTE + mapOf(
        "contas/c1" to SEMENTE.getValue("contas/c1") + ("licencas" to licencas),
        "contas/c1/empresas/e1" to mapOf("fantasia" to "Matriz", "cnpj" to CNPJ,
            "parametros" to mapOf("permitir_fotografar_flit_tab" to true)),
        "dispositivos/t1" to SEMENTE.getValue("dispositivos/t1") +
            ("parametros" to mapOf("modo_espera_minutos" to 5, "ocultar_digitacao_pin" to true)),
        "usuarios/u7" to usuario("Rui", 77, facial),
        "usuarios/u8" to usuario("Leo", 88, "parametros" to mapOf("reconhecimento_facial" to true)))

    /** The camera slot takes the photo and shows it; the PIN is masked in the field and on the card. */
    @Test fun marcacaoPorPinFotografaEOcultaPin() {
        val main = abrirPrincipal()
        // With photography allowed, the camera slot holds the KitKat camera fragment.
        assertTrue(main.supportFragmentManager.findFragmentByTag("camera_fragment") is CameraKitKatFragment)
        // Masked text input replaces the numeric field when ocultar_digitacao_pin is set.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            main.findViewById<EditText>(R.id.codigo_text).inputType)
        assertEquals("Ana Silva", marcar(main, "11"))
        // The card masks the PIN with one asterisk per digit, so "11" shows as "**".
        assertEquals("Código: **", main.texto(R.id.usuario_codigo_text))
        // A PIN punch still takes a photo, and the card shows it.
        assertTrue(main.visivel(R.id.camera_kitkat_foto))
    }

    /** The PIN is refused when face recognition is mandatory (licence, user and mandatory flag). */
    @Test fun pinRecusadoComReconhecimentoObrigatorio() {
        val main = abrirPrincipal()
        // u7 has licence, user flag and mandatory flag all set, so a PIN punch is refused.
        assertEquals("Este usuário precisa marcar o ponto pelo reconhecimento facial.", marcar(main, "77"))
        // u8 has recognition but not the mandatory flag, so the PIN is accepted.
        assertEquals("Leo Silva", marcar(main, "88"))
    }

    /** A known face fills the card and the saved punch carries the photo and a valid recognition. */
    @Test fun marcacaoPorFaceConhecida() {
        // Reads the same image file the camera shadow delivers, resized with the app's resize
        // extension.
        val foto = File(System.getProperty("flit.camera.image")!!).readBytes().resize()
        // Stores it under the backend's storage folder as the first user's face, so the captured
        // picture matches that user.
        File(backend, "storage/contas/c1/usuarios/u1/face.jpg").apply { parentFile!!.mkdirs() }.writeBytes(foto)
        val main = abrirPrincipal()
        assertTrue(main.visivel(R.id.identificar_button))
        // No PIN means the face button is used.
        assertEquals("Ana Silva", marcar(main))
        val doc = confirmar(main)
        assertEquals(true, (doc["reconhecimento_facial"] as Map<*, *>)["valido"])
        // The saved photo must equal the Base64 of the resized bytes, using DEFAULT flags (with
        // line breaks).
        assertEquals(Base64.encodeToString(foto, Base64.DEFAULT), doc["foto"])
    }

    /** Offline the face button is refused before any picture; an unknown face is not identified. */
    @Test fun faceOfflineOuDesconhecidaRecusada() {
        val main = abrirPrincipal()
        // Offline, the face punch is expected to fail before any photo is shown.
        conexao(false)
        assertEquals("Falha na conexão com a internet.", marcar(main))
        assertFalse(main.visivel(R.id.camera_kitkat_foto))
        conexao(true)
        // Online, no stored face matches, so the punch is refused as unidentified.
        assertEquals("Usuário não identificado.", marcar(main))
        // After the refusal the screen returns to code entry.
        esperar { main.visivel(R.id.informe_codigo_cardview) }
    }
}
