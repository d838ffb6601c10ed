/*
 * Tests of the offline punch queue kept in Room and read through UploadFotoRoomDao, its sync to
 * the FirebaseBackend fake, and the start-up structural analysis shown as "LoadingFragment". They
 * also cover the confirmation timeout and the migration of the queue database. linha inserts
 * queued rows before the activity opens, ids reads the queued ids sorted, and analise finds the
 * analysis fragment. abrirComServidorFalhando opens the app with the server file broken, so the
 * analysis ends in its error state. The seed adds a user of another account and a punch m1 that
 * already exists on the server.
 */
package br.com.jalvolor.flitbox

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import br.com.jalvolor.flit.core.custom.ButtonLoading
import br.com.jalvolor.flit.core.dao.AppDatabase
import br.com.jalvolor.flit.core.dao.UploadFotoRoom
import br.com.jalvolor.flit.core.dao.UploadFotoRoomDao
import br.com.jalvolor.flit.core.extension.parseSafe
import br.com.jalvolor.flit.core.model.ArrayMemory
import br.com.jalvolor.flit.core.utils.DateUtils
import br.com.jalvolor.flitbox.ui.activity.MainActivity
import br.com.jalvolor.flitbox.ui.activity.PendenteSincronizacaoFragment
import com.google.android.material.button.MaterialButton
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import flitstubs.FirebaseBackend
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDateTime
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

class SincronizacaoTest : FlitTest() {
    /**
     * u9 belongs to account c2. m1 is already stored on the server for u1, so a queued m1 is a
     * duplicate.
     */
    override val documentos = SEMENTE + mapOf("usuarios/u9" to usuario("Bia", 22, "conta_ref" to ref("contas/c2")),
        "contas/c1/marcacoes/m1" to mapOf("usuario_ref" to ref("usuarios/u1")))

    /**
     * Builds a new DAO on every access instead of holding one.
     */
    private val dao get() = UploadFotoRoomDao(app)

    /**
     * Sorted so comparisons do not depend on Room's row order.
     */
    private fun ids() = runBlocking { dao.getAllIds() }.sorted()

    /**
     * Defaults to user u1 and a fixed timestamp. The row has no image bytes but does have an
     * e-mail.
     */
    private fun linha(id: String, usuario: String = "u1", data: LocalDateTime? = LocalDateTime(2024, 5, 2, 8, 0)) =
        runBlocking { dao.insertAll(UploadFotoRoom(id, usuario, ArrayMemory(null), data, "ana@flit.local")) }

    /**
     * Null when the analysis fragment is not shown or has been removed.
     */
    private fun MainActivity.analise() = supportFragmentManager.findFragmentByTag("LoadingFragment")

    /**
     * Returns the activity and the broken path so a test can delete that path and let the server
     * load again.
     */
    private fun abrirComServidorFalhando(): Pair<MainActivity, File> {
        entrarComoTerminal()
        // Replaces firestore.json in the backend folder with a directory of the same name, which
        // the test expects to make the start-up analysis fail.
        val arquivo = File(backend, "firestore.json").apply { delete(); mkdir() }
        val main = abrir(MainActivity::class.java)
        // The exit button becomes visible only in the failed state.
        esperar { main.analise()?.view?.findViewById<View>(R.id.loading_sair_button)?.visibility == View.VISIBLE }
        assertEquals("Algo deu errado...", main.analise()!!.requireView().findViewById<TextView>(R.id.loading_message_text).text)
        return main to arquivo
    }

    /** The confirmation counts down on the cancel button, then times out back to code entry. */
    @Test fun confirmacaoExpiraEVoltaAoCodigo() {
        val main = abrirPrincipal()
        marcarPorPin(main)
        // The main-looper clock, advanced by hand to drive the countdown.
        val relogio = shadowOf(Looper.getMainLooper())
        val cartao = main.findViewById<CardView>(R.id.marcacao_confirmacao_cardview)
        // After 10 s the button should show 48 to 50 seconds left. The range allows for time used
        // by the punch itself.
        relogio.idleFor(Duration.ofSeconds(10))
        val botao = main.findViewById<MaterialButton>(R.id.cancelar_button).text.toString()
        assertTrue(botao, botao in (48..50).map { main.getString(R.string.timeout_cancelar_button, "$it") })
        assertEquals(View.VISIBLE, cartao.visibility)
        // 51 s more gives 61 s in total, past the countdown, so the card must be closed.
        relogio.idleFor(Duration.ofSeconds(51))
        assertNotEquals(View.VISIBLE, cartao.visibility)
        assertEquals(View.VISIBLE, main.findViewById<CardView>(R.id.informe_codigo_cardview).visibility)
        assertEquals("", main.findViewById<EditText>(R.id.codigo_text).text.toString())
        // The timeout also raises its own toast.
        assertEquals(main.getString(R.string.timeout_toast_message), ShadowToast.getTextOfLatestToast())
    }

    /** A punch made offline stays queued and leaves the queue once the server holds it. */
    @Test fun marcacaoOfflineSincronizaAoReconectar() {
        val main = abrirPrincipal()
        // Offline, so the confirmed punch can only go into the local queue.
        conexao(false)
        marcarPorPin(main); confirmar(main)
        val icone = main.findViewById<ImageView>(R.id.marcacoes_offline_image)
        esperar { icone.visibility == View.VISIBLE }
        // Exactly one row is queued, and its id is also the id of the server document.
        val id = ids().single()
        assertNull(servidor("contas/c1/marcacoes/$id"))
        conexao(true)
        // After reconnecting, the offline icon hides once the queue has been sent.
        esperar { icone.visibility != View.VISIBLE }
        // The synced document keeps its user reference.
        assertEquals("u1", (servidor("contas/c1/marcacoes/$id")!!["usuario_ref"] as DocumentReference).id)
        assertEquals(listOf<String>(), ids())
    }

    /** The cloud icon lists the queued punches and a row shows its server status. */
    @Test fun pendentesListaEMostraStatus() {
        // Two offline punches are queued so the list has two rows.
        val main = abrirPrincipal()
        conexao(false)
        marcarPorPin(main); confirmar(main)
        marcarPorPin(main); confirmar(main)
        val icone = main.findViewById<ImageView>(R.id.marcacoes_offline_image)
        esperar { icone.visibility == View.VISIBLE }
        icone.performClick()
        esperar { main.supportFragmentManager.findFragmentByTag(PendenteSincronizacaoFragment.TAG)?.view != null }
        val tela = main.supportFragmentManager.findFragmentByTag(PendenteSincronizacaoFragment.TAG)!!.requireView()
        // The header total counts the queued rows.
        assertEquals("2", tela.findViewById<TextView>(R.id.fragment_pendente_sincronizacao_total_label).text.toString())
        val lista = tela.findViewById<RecyclerView>(R.id.fragment_pendente_sincronizacao_recycler)
        esperar { lista.childCount == 2 }
        // The first DAO view row supplies the e-mail and timestamp for the expected dialog text.
        val v = runBlocking { dao.getAllView() }[0]
        assertEquals("ana@flit.local", lista.getChildAt(0).findViewById<TextView>(R.id.item_pendente_sincronizacao_email_label).text)
        lista.getChildAt(0).findViewById<View>(R.id.root_layout).performClick()
        esperar { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.status_sincronizacao_title), dialogo.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // The status message is filled with the e-mail, the time formatted by
        // DateUtils.dateTimeFormat, and "Sim" and "Não" for the row's status fields.
        assertEquals(main.getString(R.string.status_sincronizacao_upload, "ana@flit.local", v.dataHora!!.parseSafe(DateUtils.dateTimeFormat), "Sim", "Não"),
            dialogo.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    /** The start-up check passes and the queued rows are reconciled with the server. */
    @Test fun analiseEstruturalReconciliaPendentes() {
        // m1 is already on the server, m2 is missing from it, m3 belongs to a user of another
        // account, and m4 has no timestamp.
        linha("m1"); linha("m2"); linha("m3", usuario = "u9"); linha("m4", data = null)
        abrirPrincipal()
        // Removing m2 must leave nothing, so m1, m3 and m4 are dropped from the queue; m2 may or
        // may not remain.
        assertEquals(listOf<String>(), ids() - "m2")
        // m2 is recovered onto the server with its user and its original time.
        val m2 = servidor("contas/c1/marcacoes/m2")!!
        assertEquals("usuarios/u1", (m2["usuario_ref"] as DocumentReference).path)
        assertEquals(LocalDateTime(2024, 5, 2, 8, 0).toDate(), (m2["datahora"] as Timestamp).toDate())
        val log = FirebaseBackend.get().collection("contas/c1/marcacoes_log").values
            .associate { it["marcacao_id"] to listOf(it["usuario_id"], it["recuperado"], it["invalido"]) }
        // The log records m2 as recovered, m3 as invalid, and m4 as neither. m1, the duplicate,
        // gets no log entry.
        assertEquals(mapOf("m2" to listOf("u1", true, false), "m3" to listOf("u9", false, true), "m4" to listOf("u1", false, false)), log)
        // The connectivity probe collection is expected to be empty afterwards.
        assertEquals(emptyMap<String, Any>(), FirebaseBackend.get().collection("firestore_ping"))
    }

    /** A failed check offers retry; offline the rerun passes and keeps the queue untouched. */
    @Test fun analiseComFalhaRepeteEPulaPendentesOffline() {
        linha("m2")
        val (main, arquivo) = abrirComServidorFalhando()
        val repetir = main.analise()!!.requireView().findViewById<MaterialButton>(R.id.loading_checar_button)
        // Deleting the directory makes the server readable again before the retry.
        arquivo.delete()
        conexao(false)
        repetir.performClick()
        // The retry button hides as soon as it is clicked.
        assertEquals(View.GONE, repetir.visibility)
        esperar { main.analise() == null }
        // Offline, the rerun leaves the queued row and does not send it.
        assertEquals(listOf("m2"), ids())
        assertNull(servidor("contas/c1/marcacoes/m2"))
    }

    /** Exit after a failed check closes the analysis and the terminal goes on (status heartbeat). */
    @Test fun analiseComFalhaSair() {
        val (main, _) = abrirComServidorFalhando()
        main.analise()!!.requireView().findViewById<View>(R.id.loading_sair_button).performClick()
        esperar { main.analise() == null }
        // The terminal goes on writing its status under c1/t1 in the Realtime Database.
        esperar { ((FirebaseBackend.get().database() as Map<*, *>?)?.get("c1") as Map<*, *>?)?.get("t1") != null }
    }

    /** A version-1 queue database migrates to version 5, passes Room's check and keeps its row. */
    @Test fun bancoDaVersao1MigraAteAVersao5() {
        // Drops the cached Room instance so the next DAO call opens the file created below.
        AppDatabase.destroyInstance()
        // Any existing database file is deleted so the test builds the old schema from scratch.
        val arquivo = app.getDatabasePath("flit_core_database").apply { parentFile!!.mkdirs(); delete() }
        SQLiteDatabase.openOrCreateDatabase(arquivo, null).use {
            // Version-1 schema: only id, usuarioId and image.
            it.execSQL("CREATE TABLE UploadFotoRoom (id TEXT, usuarioId TEXT, image BLOB, PRIMARY KEY(id))")
            // The image is the two bytes 01 02.
            it.execSQL("INSERT INTO UploadFotoRoom VALUES ('m1', 'u1', x'0102')")
            // Marks the file as version 1 so Room runs its migrations when it next opens it.
            it.version = 1
        }
        val v = runBlocking { dao.getAllView() }.single()
        // The columns added by migration read null, and possuiImagem is true because the old row
        // has an image.
        assertEquals(listOf("m1", "u1", null, null, true), listOf(v.id, v.usuarioId, v.email, v.dataHora, v.possuiImagem))
        assertArrayEquals(byteArrayOf(1, 2), runBlocking { dao.getById("m1") }!!.image!!.value)
    }

    /**
     * Unlike the server-based confirmar, this waits only for code entry to return, so it also
     * works offline.
     */
    private fun confirmar(main: MainActivity) {
        main.findViewById<ButtonLoading>(R.id.confirmar_button).performClick()
        esperar { main.findViewById<CardView>(R.id.informe_codigo_cardview).visibility == View.VISIBLE }
    }
}
