/*
 * Robolectric tests for the shared UI and utility layer: the camera dialog's face check, the
 * notification channel and token refresh, the signed punch token, view helpers, date and
 * preference extensions, and avatar loading. Each test builds a bare AppCompatActivity through
 * tela(), drives the code on it, and polls with esperar until asynchronous work lands. The
 * documentos override adds the recognition flag to both the account licence and the signed-in
 * user. Several tests first sign in as the terminal so that device-scoped data such as t1 can be
 * reached.
 */
package br.com.jalvolor.flit.core

import android.Manifest.permission.CAMERA
import android.app.NotificationManager
import android.content.DialogInterface.*
import android.graphics.drawable.*
import android.view.*
import android.widget.*
import androidx.appcompat.app.*
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.custom.*
import br.com.jalvolor.flit.core.extension.*
import br.com.jalvolor.flit.core.internalservice.FirebaseIdTokenRefreshService
import br.com.jalvolor.flit.core.model.*
import br.com.jalvolor.flit.core.notification.NotificationFlitChannel
import br.com.jalvolor.flit.core.observer.DayChangeObserver
import br.com.jalvolor.flit.core.permission.permissionCheck
import br.com.jalvolor.flit.core.preference.FirebasePreference
import br.com.jalvolor.flit.core.reconhecimento_facial.Face
import br.com.jalvolor.flit.core.service.UsuarioLocalService
import br.com.jalvolor.flit.core.ui.FlitCameraDialogFragment
import br.com.jalvolor.flit.core.utils.*
import br.com.jalvolor.flitbox.FlitTest
import com.google.android.material.textfield.*
import io.jsonwebtoken.Jwts
import java.io.File
import java.util.TimeZone.*
import org.joda.time.*
import org.joda.time.format.DateTimeFormat
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.*

class InterfaceTest : FlitTest() {
    // The same flag map goes into both the account's licence list and the user's parametros, so
    // recognition is switched on at both levels.
    private val rf = mapOf("reconhecimento_facial" to true)
    // In a map plus, the later keys win, so the contas/c1 entry here replaces the seeded one whole
    // and drops its cnpj field.
    override val documentos = SEMENTE + mapOf("contas/c1" to mapOf("licencas" to listOf(rf)),
        "usuarios/$UID" to usuario("Ana", 11, "parametros" to rf))

    // Each call builds a new activity and takes it through create, start and resume. It is not
    // added to the base class's list, so fecharTelas does not close it.
    private fun tela() = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /** A câmera confere o rosto em rf_pesquisar. */
    @Test fun cameraConfereRostoDoUsuario() {
        // The user lookup is swapped for UsuarioLocalService, so the face check resolves the user
        // through the local service.
        UsuarioContext.loadUserService = { UsuarioLocalService.getById(it) }
        entrarComoTerminal()
        var foto: Pair<ByteArray, Face>? = null
        val dialogo = FlitCameraDialogFragment.newInstance({ foto = it }, {})
        dialogo.show(tela().supportFragmentManager, FlitCameraDialogFragment.TAG)
        // Waits for the title to show the recognition prompt before pressing capture.
        esperar { dialogo.view?.findViewById<TextView>(R.id.titulo_label)?.text == app.getString(R.string.hora_do_reconhecimento) }
        val botao = dialogo.requireView().findViewById<View>(R.id.foto_button)
        botao.performClick()
        esperar { ShadowDialog.getLatestDialog() is AlertDialog }
        // The first capture fails because no reference face has been stored for the user yet, so
        // an error dialog names the expected person.
        assertEquals("Rosto não reconhecido como Ana.", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        // Stores the camera's own image as the user's reference face under the account path, so
        // the second capture compares a picture with itself and matches.
        File(backend, "storage/contas/c1/usuarios/$UID/face.jpg").apply { parentFile!!.mkdirs() }
            .writeBytes(File(backend, "camera.jpg").readBytes().resize())
        // Waits until the capture button is enabled again before retrying.
        esperar { botao.isEnabled }
        botao.performClick()
        esperar { !dialogo.isAdded }
        // A successful match closes the dialog and hands the callback the photo bytes and a Face
        // whose id is UID and whose valido is true.
        assertEquals(UID to true, foto!!.second.run { id to valido })
        var cancelados = 0
        // A second dialog checks the close path: the close button dismisses it and calls the
        // cancel callback exactly once.
        val fechado = FlitCameraDialogFragment.newInstance({}, { cancelados++ })
        fechado.show(tela().supportFragmentManager, FlitCameraDialogFragment.TAG)
        esperar { fechado.view != null }
        fechado.requireView().findViewById<View>(R.id.fechar_button).performClick()
        esperar { !fechado.isAdded }
        assertEquals(1, cancelados)
    }

    /** Canal de notificação e token novo no terminal. */
    @Test fun tokenNovoGravadoNoTerminal() {
        // Registering creates the channel with high importance and the given description, which
        // the system NotificationManager then reports back.
        NotificationFlitChannel(app).register("flit", "Flit", "Avisos")
        val canal = app.getSystemService(NotificationManager::class.java).getNotificationChannel("flit")
        assertEquals(NotificationManager.IMPORTANCE_HIGH to "Avisos", canal.importance to canal.description)
        entrarComoTerminal()
        // A new messaging token is stored in FirebasePreference and pushed to the terminal's
        // device document.
        Robolectric.setupService(FirebaseIdTokenRefreshService::class.java).onNewToken("tk1")
        assertEquals("tk1", FirebasePreference(app).notificationToken)
        // This reads the server copy, so it passes only once the write has left the device. The
        // token is kept in a map keyed by platform.
        esperar { servidor("dispositivos/t1")!!["token_notificacao"] == mapOf("android" to "tk1") }
    }

    /** JWT HS512 da marcação. */
    @Test fun assinaturaDaMarcacao() {
        entrarComoTerminal()
        val d = LocalDateTime(2024, 3, 10, 8, 30)
        val m = Marcacao(dataHora = d, localizacao = Localizacao.defaulEmpty(), usuario = UsuarioLocal.naoAutenticado())
        // The key from DigitalSignature.getKey verifies the token. parseClaimsJws throws if the
        // signature does not match, so a successful parse is itself a signature check.
        val jwt = Jwts.parserBuilder().setSigningKey(DigitalSignature.getKey(app)).build()
            .parseClaimsJws(naMain { DigitalSignature(app).sign(m) })
        assertEquals("HS512", jwt.header.algorithm)
        // Expected claims are the punch id as jti, terminal t1 as subject, the app label as
        // issuer, the punch time as issued-at, and that same time plus five years as expiry.
        assertEquals(listOf(m.id, "t1", "FLIT TAB 1.4.2", d.toDate(), d.plusYears(5).toDate()),
            jwt.body.run { listOf(id, subject, issuer, issuedAt, expiration) })
    }

    /** Botão, gravidade, máscara, diálogos, toast e permissão. */
    @Test fun ajudantesDeTela() {
        val tela = tela()
        // Each ButtonLoading takes its id from the attribute set, as inflation from XML would.
        val botao = ButtonLoading(tela, Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@id/ok_button").build()).apply { text = "Bater" }
        ButtonLoading(tela, Robolectric.buildAttributeSet().addAttribute(android.R.attr.id, "@id/pin_text").build())
        val campo = TextInputEditText(tela)
        val caixa = TextInputLayout(tela).apply { addView(campo); error = "CPF" }
        tela.setContentView(ConstraintLayout(tela).apply { addView(botao); addView(caixa) })
        esperar { botao.isAttachedToWindow }
        // Once attached, the button places a ProgressBar beside it in the same parent. single()
        // fails if none or more than one was added.
        val giro = (botao.parent as ViewGroup).children.filterIsInstance<ProgressBar>().single()
        fun estado() = listOf(botao.text.toString(), botao.isClickable, giro.visibility)
        // The spinner's top is constrained to the button's id, so it sits over the button.
        assertEquals(R.id.ok_button to R.id.ok_button, botao.id to (giro.layoutParams as ConstraintLayout.LayoutParams).topToTop)
        val linha = LinearLayout(tela).apply { layoutParams = ConstraintLayout.LayoutParams(0, 0) }
        linha.changeGravity(FlitGravity.END)
        // Only the horizontal bits of the gravity are compared. changeGravity must also leave the
        // ConstraintLayout params type in place.
        assertEquals(Gravity.END to true, (linha.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) to (linha.layoutParams is ConstraintLayout.LayoutParams))
        naMain { botao.animationStart() }
        // While loading, the text is cleared, clicks are off and the spinner shows. On success the
        // spinner hides and clicks return, and stop restores the original label.
        assertEquals(listOf("", false, View.VISIBLE), estado())
        naMain { botao.animationSucess() }
        assertEquals(listOf("", true, View.INVISIBLE), estado())
        naMain { botao.stop() }
        assertEquals("Bater", botao.text.toString())
        // Mask acts as a TextWatcher, so appending one digit at a time reformats on every change.
        // The 11 digits end in the CPF pattern, and the layout's error is cleared.
        campo.addTextChangedListener(Mask("###.###.###-##", campo, caixa))
        "12345678901".forEach { campo.append("$it") }
        assertEquals("123.456.789-01" to null, campo.text.toString() to caixa.error)
        var resposta = ""
        // The negative button runs only onNegative, and the information dialog's OK runs onOK. The
        // string must read in exactly that order, which shows neither other callback fired.
        dialogConfirmation(tela, R.string.ok, onPositive = { resposta += "sim" }, onNegative = { resposta += "não" })!!
            .getButton(BUTTON_NEGATIVE).performClick()
        dialogInformation(tela, "Aviso", onOK = { resposta += "ok" })!!.getButton(BUTTON_POSITIVE).performClick()
        esperar { resposta == "nãook" }
        tela.toastErrorInternet()
        assertEquals(app.getString(R.string.falha_conexao_internet_toast), ShadowToast.getTextOfLatestToast())
        // CAMERA was granted in the base setup, so the check returns true without asking.
        assertTrue(naMain { tela.permissionCheck(R.string.ok, R.string.ok, arrayOf(CAMERA)) })
    }

    /** Extensões de Bundle, data e preferências; dia novo. */
    @Test fun extensoesEDiaNovo() {
        val zona = getDefault().also { DateTimeZone.getDefault() }
        try {
            // Kiritimati is UTC+14 and Etc/GMT+12 is UTC−12. The 26-hour jump makes the local date
            // differ whatever the real time, and the observer reports that as a new day.
            setDefault(getTimeZone("Pacific/Kiritimati"))
            var mudou = false
            DayChangeObserver(tela().lifecycle) { mudou = true }
            setDefault(getTimeZone("Etc/GMT+12"))
            esperar(5) { mudou }
        } finally {
            // The default time zone is process-wide, so it is restored even when the wait fails.
            setDefault(zona)
        }
        val b = bundleOf("n" bundleTo 7, "s" bundleTo "x")
        assertEquals(listOf(7, "x"), listOf(b.getInt("n"), b.getString("s")))
        // between gives the span from 9:30 to 11:15, which is 1 hour 45 minutes.
        assertEquals(LocalTime(1, 45), LocalTime(9, 30).between(LocalTime(11, 15)))
        // parseSafe formats the date with the given pattern and returns the string.
        assertEquals("10/03/2024", LocalDate(2024, 3, 10).parseSafe(DateTimeFormat.forPattern("dd/MM/yyyy")))
        val p = app.getSharedPreferences("teste", 0)
        val d = LocalDateTime(2024, 3, 10, 8, 30)
        // put is chosen by the value's type, and get returns the stored value typed by its
        // default. A LocalDateTime comes back equal to what was stored.
        p.put("i", 3); p.put("d", 2.5); p.put("q", d)
        assertEquals(listOf(3, 2.5), listOf(p["i", 0], p["d", 0.0]))
        assertEquals(d, p["q", LocalDateTime()])
    }

    /** Rule: loadThumb com iniciais ou avatar do Storage. */
    @Test fun avatarOuIniciais() {
        fun thumb(avatar: String) = ImageView(app).apply {
            // Lays the view out at 64x64 before loading, so the loader has a target size.
            layout(0, 0, 64, 64)
            UsuarioExterno("u1", "Ana", "", "", "", avatar, 11, "e1", "c1", "", false, false).loadThumb(app, this)
        }
        // An empty avatar yields a TextDrawable of initials.
        val iniciais = thumb("")
        esperar { iniciais.drawable is TextDrawable }
        assertEquals(ColorGenerator.DEFAULT.getColor("A"), ColorGenerator.DEFAULT.getColor("Alice".take(1)))
        // A stored avatar is read from the storage folder and shown through a TransitionDrawable
        // whose second layer holds the bitmap.
        File(backend, "camera.jpg").copyTo(File(backend, "storage/a.jpg"))
        val avatar = thumb("a.jpg")
        esperar { avatar.drawable is TransitionDrawable }
        assertEquals(64, ((avatar.drawable as TransitionDrawable).getDrawable(1) as BitmapDrawable).bitmap.width)
    }
}
