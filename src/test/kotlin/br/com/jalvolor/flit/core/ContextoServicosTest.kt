/*
 * Tests the user context, Firestore services, converters, punch history and reminders against the
 * in-process FirebaseBackend. CoreTest seeds documents on top of SEMENTE and resets
 * UsuarioContext's loaders and AppConf before each test. Tests then sign in with
 * entrarComoTerminal, run suspend calls through rodar and poll with esperar for asynchronous
 * server effects. The file-level suppression lets the tests reach internal members.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package br.com.jalvolor.flit.core

import android.app.Activity
import androidx.core.content.FileProvider
import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.extension.await
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.firebase.converter.*
import br.com.jalvolor.flit.core.model.*
import br.com.jalvolor.flit.core.preference.LembretePontoPreference
import br.com.jalvolor.flit.core.service.*
import br.com.jalvolor.flit.core.utils.*
import br.com.jalvolor.flitbox.FlitTest
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Source
import flitstubs.FirebaseBackend
import kotlinx.coroutines.*
import org.joda.time.LocalDateTime
import java.util.concurrent.atomic.AtomicInteger
import org.junit.*
import org.junit.Assert.*

abstract class CoreTest : FlitTest() {
    // The seed holds user UID with token t0, account c1 with two licences, and reminder l1 at
    // 18:00 on Monday. Reminder l2 keeps its flag under the key active and has an extra nota
    // field. There is also a chat, and a bare usuarios/v with a single field for the default-value
    // checks.
    override val documentos get() = SEMENTE + mapOf(
        "usuarios/$UID" to usuario("Bia", 22, "token_notificacao" to mapOf("android" to "t0")),
        "contas/c1" to mapOf("parametros" to mapOf("regime_compensacao" to "Banco de Horas"), "licencas" to listOf(
            mapOf("data" to mapOf("\$time" to 1000), "reconhecimento_facial" to false),
            mapOf("data" to mapOf("\$time" to 9000), "reconhecimento_facial" to true))),
        "usuarios/$UID/lembretes_marcacao/l1" to mapOf("horario" to "18:00", "ativo" to true, "dias_semana" to listOf("SEGUNDA")),
        "usuarios/$UID/lembretes_marcacao/l2" to mapOf("horario" to "08:00", "active" to true, "dias_semana" to listOf<String>(), "nota" to "x"),
        "contas/c1/chat/k1" to mapOf("ativo" to true, "titulo" to "Suporte", "membros" to listOf("u1", UID, "u9")),
        "usuarios/v" to mapOf("x" to 1))

    @Before
    fun padroesDoCore() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // A test may replace these loaders, so each test starts again from ones backed by the
        // local service and the usuarios collection.
        UsuarioContext.loadUserService = { UsuarioLocalService.getById(it) }
        UsuarioContext.dispositivoReference = { FirebaseCollection.usuarios().document(it) }
        // Every core test runs with isFlitTab off.
        AppConf.init(AppConf.data.copy(isFlitTab = false))
    }
}

class ContextoServicosTest : CoreTest() {
    /** Default loader builds the signed-in user; UsuarioMonitor follows a server change; clear, logout. */
    @Test
    fun contextoCarregaUsuarioEAcompanhaServidor() {
        val cargas = AtomicInteger()
        // The wrapper counts each user load, to check when the context reloads.
        UsuarioContext.loadUserService = { UsuarioLocalService.getById(it).also { cargas.incrementAndGet() } }
        assertFalse(rodar { UsuarioContext.autenticado() })
        entrarComoTerminal()
        val u = rodar { UsuarioContext.getInstance() }
        assertTrue(u.autenticado && u.marcarPonto)
        assertEquals(listOf("Bia", "c1", "e1", "t0"), listOf(u.nome, u.conta.id, u.empresa.id, u.tokenNotificacao))
        assertEquals("usuarios/$UID", rodar { UsuarioContext.reference() }.path)
        // The count must settle at 4 before the server is changed, giving later counts a stable
        // base.
        esperar { cargas.get() == 4 }
        // A server-side status of Demitido must make the monitor drop authentication, and Ativo
        // must restore it.
        FirebaseBackend.get().commit("usuarios/$UID") { it!! + ("status" to "Demitido") }
        esperar { !rodar { UsuarioContext.autenticado() } }
        FirebaseBackend.get().commit("usuarios/$UID") { it!! + ("status" to "Ativo") }
        esperar { rodar { UsuarioContext.autenticado() } }
        val antes = cargas.get()
        // clear keeps the context authenticated at once and leads to four more loads.
        assertTrue(rodar { UsuarioContext.clear(); UsuarioContext.autenticado() })
        esperar { cargas.get() == antes + 4 }
        UsuarioContext.logout()
        assertFalse(rodar { UsuarioContext.autenticado() })
    }

    /** Services read by id; the token is written where the converter reads it; signOut. */
    @Test
    fun servicosLeemPorIdEGravamToken() {
        entrarComoTerminal()
        assertEquals(Conta("c1", true, true), rodar { ContaService().getById("c1") })
        assertEquals("Matriz", rodar { EmpresaService().getById("e1") }!!.fantasia)
        assertEquals("Bia Silva", rodar { UsuarioService().getById(UID) }!!.nomeCompleto)
        // An unknown id gives null, not an exception.
        assertNull(rodar { UsuarioService().getById("nada") })
        rodar { UsuarioService().alterarTokenNotification("t1") }
        // Reading from the server source checks that the write reached the backend and sits where
        // getToken looks.
        assertEquals("t1", UsuarioConverter().getToken(rodar { FirebaseCollection.usuarios().document(UID).get(Source.SERVER).await()!! }))
        UsuarioService().signOut()
        // signOut also clears the FirebaseAuth user.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    /** Rule: converters' defaults for missing fields. */
    @Test
    fun conversoresUsamPadroesParaCamposAusentes() {
        val doc = rodar { FirebaseCollection.usuarios().document("v").get().await()!! }
        val u = UsuarioConverter().of(doc)
        // For missing fields the converters give empty strings, 0 and false.
        assertEquals(listOf("", "", 0, false), listOf(u.contaId, u.pis, u.pin, u.reconhecimentoFacial))
        // A missing flag counts as allowed to punch, and a missing status counts as ATIVO.
        assertEquals(listOf(true, "", StatusUsuario.ATIVO), UsuarioConverter().run { listOf(getMarcaPonto(doc), getToken(doc), getStatus(doc)) })
        assertEquals(Conta("v", false, false), ContaConverter().of(doc))
        assertTrue(EmpresaConverter().of(doc).fotografar)
        val l = LembreteMarcacaoConverter().of(doc)
        // A reminder with no horario falls back to minTime through dataHora's parse failure.
        assertEquals(listOf(false, emptyList<DiaSemana>(), minTime()), listOf(l.ativo, l.diasAtivos, l.dataHora))
        // A missing time zone defaults to GMT-03:00.
        assertEquals("GMT-03:00", MarcacaoConverter().of(doc).fusoHorario)
    }

    /** Saved punches come back through MarcacaoService queries, the user's only. */
    @Test
    fun historicoDeMarcacoes() {
        entrarComoTerminal()
        val act = abrir(Activity::class.java)
        val u = rodar { UsuarioContext.getInstance() }
        // 00:01 today keeps the +3 minute punches on the same day, and minus one day lands
        // yesterday.
        val hoje = newDateTime().withTime(0, 1, 0, 0)
        val end = Endereco("R", "1", "B", "C", "0", "São Paulo", "BR")
        fun marcar(d: LocalDateTime, usuario: Usuario = u) = Marcacao(dataHora = d, usuario = usuario,
            localizacao = Localizacao(-23.5, -46.6, 0.0, 0.0, 5.0, 0.0, 0.0, "gps", d, end)).also { rodar { MarcacaoService().save(it, this, act) } }
        val ontem = marcar(hoje.minusDays(1))
        val m1 = marcar(hoje)
        val m2 = marcar(hoje.plusMinutes(1))
        // This punch belongs to another user and must not show in the queries below.
        marcar(hoje.plusMinutes(2), u.copy(id = "u1"))
        val s = MarcacaoService()
        val opcoes = rodar { s.getMarcacoesDiaOptions() }
        // The day query returns today's two punches, oldest first. Yesterday's punch and u1's are
        // left out.
        assertEquals(listOf(m1.id, m2.id), opcoes.query.get().resultado().map { opcoes.parser.parseSnapshot(it).id })
        val ultima = rodar { s.getUltimaMarcacao() }!!
        // The address saved with the full name São Paulo comes back with state SP.
        assertEquals(listOf(m2.id, m2.dataHora, "SP", -23.5), listOf(ultima.id, ultima.dataHora, ultima.localizacao.endereco!!.estado, ultima.localizacao.latitude))
        assertEquals(m2.id, rodar { s.getUltimaMarcacaoHoje(this) }!!.id)
        val dia = ontem.dataHora.toLocalDate()
        // A one-day period returns only yesterday's punch.
        assertEquals(listOf(ontem.id), rodar { s.getPorPeriodo(dia, dia) {} }.map { it.id })
        // A punch saved offline stays unsynchronized until the connection returns.
        conexao(false)
        val off = marcar(hoje.plusMinutes(3))
        assertFalse(rodar { s.isSincronized(off.id) })
        conexao(true)
        assertTrue(rodar { s.isSincronized(off.id) })
    }

    /** Reminders sorted, only changed ones merged without the legacy key, delete; preference. */
    @Test
    fun lembretesDeMarcacao() {
        entrarComoTerminal()
        val s = LembretesMarcacaoService()
        // Sorted by time, l2 (08:00) comes before l1 (18:00). l2 reads as active through its
        // legacy key.
        val (cedo, tarde) = rodar { s.getAll() }
        assertEquals(listOf("l2", true, "l1", listOf(DiaSemana.SEGUNDA)), listOf(cedo.id, cedo.ativo, tarde.id, tarde.diasAtivos))
        // Only the copy marked alterado is written. The 19:00 change keeps alterado false, so l1
        // stays at 18:00.
        rodar { s.saveAll(listOf(cedo.copy(ativo = false, alterado = true), tarde.copy(horario = "19:00"))) }
        val l = "usuarios/$UID/lembretes_marcacao/l"
        esperar { servidor("${l}2")!!["ativo"] == false }
        // The merge writes ativo false, removes the legacy active key and keeps nota.
        assertEquals(mapOf("horario" to "08:00", "ativo" to false, "dias_semana" to listOf<String>(), "nota" to "x"), servidor("${l}2"))
        assertEquals("18:00", servidor("${l}1")!!["horario"])
        rodar { s.delete("l1") }
        esperar { servidor("${l}1") == null }
        val pref = LembretePontoPreference(app)
        // The default last-notification time is about one day ago, compared in minutes with a
        // tolerance of 1.
        assertEquals(newDateTime().minusDays(1).toDate().time / 60000.0, pref.dataUltimaNotificacao.toDate().time / 60000.0, 1.0)
        pref.dataUltimaNotificacao = LocalDateTime(2024, 5, 6, 7, 8)
        // A new instance reads the stored value back.
        assertEquals(LocalDateTime(2024, 5, 6, 7, 8), LembretePontoPreference(app).dataUltimaNotificacao)
    }
}
