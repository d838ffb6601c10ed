/*
 * Runs a marking terminal screen where a user is identified either by a PIN typed on an on-screen
 * keypad or by face recognition through the camera fragment. Once identified, the screen builds a
 * Marcacao and swaps to a confirmation card, guarded by a countdown that falls back to code entry.
 * onCreate wires views and launches coroutines that create the camera fragment, the marcacoes
 * manager and the DescansoTimer, so later code checks isInitialized before touching them. The
 * marcacoes manager, DescansoTimer, status monitor and access control are started only when the
 * structural analysis fragment reports it has closed. onStart and onStop restart and stop the user
 * monitor and the timeout timer.
 */
package br.com.jalvolor.flitbox.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.graphics.drawable.toBitmap
import br.com.jalvolor.flit.core.AppConf
import br.com.jalvolor.flit.core.context.ScopedAppActivity
import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.custom.ButtonLoading
import br.com.jalvolor.flit.core.extension.disablekeepActiveScreen
import br.com.jalvolor.flit.core.extension.keepActiveScreen
import br.com.jalvolor.flit.core.extension.toastError
import br.com.jalvolor.flit.core.extension.parseSafe
import br.com.jalvolor.flit.core.extension.loadThumb
import br.com.jalvolor.flit.core.extension.clearText
import br.com.jalvolor.flit.core.extension.changeText
import br.com.jalvolor.flit.core.extension.plusText
import br.com.jalvolor.flit.core.extension.setInvisibleWithTransation
import br.com.jalvolor.flit.core.extension.setVisibleWithTransation
import br.com.jalvolor.flit.core.model.Localizacao
import br.com.jalvolor.flit.core.model.Marcacao
import br.com.jalvolor.flit.core.reconhecimento_facial.ReconhecimentoFacial
import br.com.jalvolor.flit.core.service.DispositivoService
import br.com.jalvolor.flit.core.service.UsuarioService
import br.com.jalvolor.flit.core.storage.marcacao.MarcacoesServiceStorageManager
import br.com.jalvolor.flit.core.utils.DateUtils
import br.com.jalvolor.flit.core.utils.DispositivoUtils
import br.com.jalvolor.flitbox.permissionFlitBoxCheck
import br.com.jalvolor.flitbox.R
import br.com.jalvolor.flitbox.extension.removeLastChar
import br.com.jalvolor.flitbox.model.LocalizacaoTerminal
import br.com.jalvolor.flitbox.model.ScopedFragmentCamera
import br.com.jalvolor.flitbox.service.ControleAcessoDispositivo
import br.com.jalvolor.flitbox.service.StatusTerminalMonitor
import br.com.jalvolor.flitbox.service.UsuarioServiceMonitor
import br.com.jalvolor.flitbox.timer.TimeoutMarcacaoTimer
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.minibugdev.drawablebadge.DrawableBadge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Acts as listener for the camera, pending-sync and structural analysis fragments; the overrides
 * at the bottom route those callbacks into the marking flow and the deferred startup.
 */
class MainActivity : ScopedAppActivity(), CameraKitKatFragment.Listeners, PendenteSincronizacaoFragment.Listeners, AnaliseEstruturalFragment.Listeners {

    /**
     * Started when the confirmation card is shown and stopped when code entry returns; each tick
     * rewrites the cancel button text, and expiry sends the screen back to code entry.
     */
    private lateinit var timeoutMarcacao: TimeoutMarcacaoTimer
    private lateinit var analiseEstrutural: AnaliseEstruturalFragment

    /**
     * Assigned inside a coroutine in configurarCameraEMarcacoes, so initCamera and
     * onRequestPermissionsResult check isInitialized before using it.
     */
    internal lateinit var cameraFragment: ScopedFragmentCamera
    /**
     * Stays null until iniciarControleAcesso runs after the structural analysis fragment closes.
     */
    internal var controleAcesso: ControleAcessoDispositivo? = null
    internal lateinit var descansoTimer: DescansoTimer
    internal lateinit var marcacoesManager: MarcacoesServiceStorageManager
    /**
     * Created once in onStart and reused across restarts; PIN and face lookups go through it, and
     * while it is null both lookups yield null, which the flows treat as an unknown user.
     */
    private var usuarioMonitor: UsuarioServiceMonitor? = null
    internal lateinit var uploadBadged: DrawableBadge
    /**
     * The marking being confirmed, replaced each time a user is identified; preencherDadosMarcacao
     * reads it to fill the confirmation card.
     */
    internal var marcacao: Marcacao? = null
    internal lateinit var location: LocalizacaoTerminal

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_main)

        // versao do app
        findViewById<TextView>(R.id.versao_label).text = AppConf.data.version
        // The logo is the entry point to the location listener, so it is made clickable
        // explicitly.
        findViewById<ImageView>(R.id.logo_image).apply {
            isClickable = true
            setOnClickListener(LocalizacaoClickListener(this@MainActivity))
        }
        // Starts hidden; MarcacoesCountListener receives the pending count later.
        findViewById<ImageView>(R.id.marcacoes_offline_image).visibility = View.INVISIBLE

        // analisador estrutural
        analiseEstrutural = AnaliseEstruturalFragment.newInstance(supportFragmentManager)
        // Re-applied after the fragment is created so the screen stays fullscreen.
        hideSystemUI()

        // localizacao
        location = LocalizacaoTerminal(this, lifecycle)

        // Both values come from UsuarioContext. With ocultarDigitacaoPin set, the code field
        // switches to a password input type, so typed digits are masked.
        launch(Dispatchers.Main) {
            // label nome do terminal
            findViewById<TextView>(R.id.nome_terminal_label).text = UsuarioContext.getInstance().nomeCompleto

            // ocultar digitar pin
            if (UsuarioContext.getInstance().ocultarDigitacaoPin) {
                findViewById<EditText>(R.id.codigo_text)?.apply {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                }
            }
        }

        // Runs on Main because it performs fragment transactions and changes views.
        launch(Dispatchers.Main) {
            configurarCameraEMarcacoes()
        }

        // Marcacao views
        findViewById<CardView>(R.id.marcacao_confirmacao_cardview).visibility = View.GONE
        // Initial card state: camera and code entry visible, confirmation gone;
        // exibirCodigoParaMarcacao restores this same state.
        findViewById<CardView>(R.id.camera_cardview).visibility = View.VISIBLE
        findViewById<CardView>(R.id.informe_codigo_cardview).visibility = View.VISIBLE
        findViewById<CardView>(R.id.camera_cardview).invalidate()

        // The timer is created asynchronously; onFragmentAnaliseEstruturalClosed checks
        // isInitialized before starting it.
        launch {
            criarDescansoTimer()
        }

        // Timeout marcacao
        timeoutMarcacao = TimeoutMarcacaoTimer({ current ->
            findViewById<MaterialButton>(R.id.cancelar_button).text = getString(R.string.timeout_cancelar_button, current.toString())
        }, {
            // Expiry path, same as pressing cancel plus an error toast: back to code entry with
            // the typed PIN cleared.
            toastError(R.string.timeout_toast_message)
            exibirCodigoParaMarcacao()
            findViewById<EditText>(R.id.codigo_text)?.apply {
                clearText()
            }
        })

        // onStop turns this off, so onStart turns it on again.
        keepActiveScreen()
    }

    /**
     * Configures the camera fragment, upload badge and marcacoes manager; initCamera runs last,
     * once cameraFragment is assigned.
     */
    private suspend fun configurarCameraEMarcacoes() {
        val usuarioContext = UsuarioContext.getInstance()

        // A photographing company gets the real camera fragment, with face recognition enabled
        // from the account setting; otherwise an empty fragment is used and the card's shadow is
        // removed, since elevation exists only from Lollipop.
        cameraFragment = if (usuarioContext.empresa.fotografar) {
            CameraKitKatFragment.newInstance(usuarioContext.conta.reconhecimentoFacial)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val cameraCardView = findViewById<CardView>(R.id.camera_cardview)
                cameraCardView.elevation = 0.0f
            }

            EmptyCameraFragment.newInstance()
        }

        // commitAllowingStateLoss avoids an exception if this coroutine commits after the activity
        // state has been saved.
        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.camera_frame,
                cameraFragment,
                "camera_fragment"
            )
            .commitAllowingStateLoss()

        // Wired only after cameraFragment is assigned, because handlers such as cancel call
        // exibirCodigoParaMarcacao, which uses the fragment.
        listeners()

        // The cloud upload icon becomes a bitmap badge drawn at the bottom end, with the displayed
        // counter capped at 99.
        uploadBadged =
            DrawableBadge.Builder(this)
                .bitmap(
                    AppCompatResources.getDrawable(
                        this,
                        R.drawable.ic_cloud_upload_24dp
                    )!!.toBitmap()
                )
                .badgeColor(R.color.colorPrimary)
                .badgeSize(R.dimen.badge_size)
                .badgeGravity(Gravity.BOTTOM or Gravity.END)
                .textColor(R.color.colorWhite)
                .showBorder(true)
                .badgeBorderColor(R.color.colorWhite)
                .badgeBorderSize(R.dimen.badge_border_size)
                .maximumCounter(99)
                .build()

        // The pending count shows as a badge on the offline marcacoes icon, hidden at zero.
        marcacoesManager = MarcacoesServiceStorageManager(this, this, MarcacoesCountListener(this))

        // Runs again here because the onResume call may have returned early while cameraFragment
        // was still unassigned.
        initCamera()
    }

    private suspend fun criarDescansoTimer() {
        // The idle period comes from modoEsperaMinutos. The first callback pauses the camera, and
        // the second resumes it and re-hides the system bars. Counting only begins after the
        // structural analysis closes; each touch is reported through dispatchTouchEvent.
        descansoTimer = DescansoTimer(
            this,
            lifecycle,
            UsuarioContext.getInstance().modoEsperaMinutos,
            { cameraFragment.pause() }) {
            cameraFragment.resume()
            hideSystemUI()
        }
    }

    override fun onStart() {
        super.onStart()
        hideSystemUI()
        // onStop turns keep-screen-on off, so it is turned on again here.
        keepActiveScreen()

        // start monitor de usuario
        if (usuarioMonitor == null) {
            // Created once; the error listener gets this activity, and document changes go to
            // UsuarioDocumentChangedListener.
            usuarioMonitor = UsuarioServiceMonitor(CarregarUsuariosErroListener(this), UsuarioDocumentChangedListener)
        }
        // stop before start, so a monitor kept from an earlier onStart is not running twice.
        launch {
            usuarioMonitor?.apply {
                stop()
                start()
            }
        }

        // start timeout marcacao
        timeoutMarcacao.onStart()
    }

    /**
     * Releases what onStart acquired. marcacoesManager may still be unassigned if its coroutine
     * has not run, hence the check.
     */
    override fun onStop() {
        timeoutMarcacao.onStop()
        usuarioMonitor?.stop()
        if (::marcacoesManager.isInitialized) {
            marcacoesManager.stop()
        }
        disablekeepActiveScreen()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // Permissions are re-checked on each resume.
        initCamera()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Every touch, including ones a child view consumes, resets the idle timer before normal
        // dispatch.
        descansoTimer.userTouch()
        return super.dispatchTouchEvent(ev)
    }

    /**
     * logoff
     */
    internal fun logoff() {
        // The dialog cannot be cancelled, so it closes only through its OK button. Sign-out and
        // navigation sit in the dismiss listener and run once it closes.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.desconexao_title))
        builder.setMessage(getString(R.string.desconexao_message))
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok, LogoffDialogListener)

        builder.setOnDismissListener {
            // desconectando usuario
            UsuarioService().signOut()
            // voltando para login
            this@MainActivity.startActivity(Intent(this@MainActivity, LoginPinActivity::class.java))
            // Finishes this screen so returning from login does not land back here.
            this@MainActivity.supportFinishAfterTransition()
        }

        // show
        builder.show()
    }

    /**
     * iniciar camera
     */
    internal fun initCamera() {
        // Called from onResume before the fragment may exist; without it the later call from
        // configurarCameraEMarcacoes does the check.
        if (!::cameraFragment.isInitialized) {
            return
        }

        launch {
            // permissões
            if (!permissionFlitBoxCheck(this@MainActivity)) {
                // A failed permission check closes the terminal screen instead of running without
                // them.
                finish()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (!::cameraFragment.isInitialized) {
            return
        }
        // The camera fragment receives permission results only after it has been created.
        cameraFragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * limpar interface
     */
    internal suspend fun clearInterface() {
        // Resets the code entry after a failed or finished lookup: stops the confirm button's
        // loading state, restores its OK label and empties the PIN field.
        hideSystemUI()

        // button
        findViewById<ButtonLoading>(R.id.codigo_confirmar_button).apply {
            stop()
            text = getString(R.string.ok)
        }

        // codigo
        findViewById<EditText>(R.id.codigo_text).apply {
            clearText()
        }
    }

    internal fun listeners() {
        // confirmar codigo
        findViewById<ButtonLoading>(R.id.codigo_confirmar_button).setOnClickListener {
            confirmarMarcacao()
        }

        // cancelar marcacao
        findViewById<MaterialButton>(R.id.cancelar_button).setOnClickListener {
            exibirCodigoParaMarcacao()
            findViewById<EditText>(R.id.codigo_text)?.also {
                it.clearText()
            }
        }

        // exibir pendentes
        findViewById<ImageView>(R.id.marcacoes_offline_image).setOnClickListener(PendentesClickListener(this))

        // botao marcar
        findViewById<ButtonLoading>(R.id.confirmar_button).setOnClickListener(ConfirmarClickListener(this))

        // backspace
        findViewById<ImageView>(R.id.codigo_backspace_image).apply {
            // Replaces the field's text with its current text minus the last character.
            setOnClickListener { _ ->
                this@MainActivity.findViewById<EditText>(R.id.codigo_text).changeText(this@MainActivity.findViewById<EditText>(R.id.codigo_text).text.toString().removeLastChar())
            }
        }
    }

    /**
     * confirmar marcacao (reconhecimento facial)
     */
    private fun confirmarMarcacaoReconhecimentoFacial(button: View, progressView: View) {
        Log.e("ReconhecimentoFacial", "confirmarMarcacaoReconhecimentoFacial")
        // Recognition is skipped entirely without connectivity, with only a toast shown.
        if (!DispositivoUtils.getConectivityInfo(this).connected) {
            toastError(R.string.falha_conexao_internet_error_text)
            return
        }

        launch {
            Log.e("ReconhecimentoFacial", "starting")
            // Disabled for the whole recognition and re-enabled on both the failure and success
            // paths, preventing overlapping captures.
            button.isEnabled = false

            // localizacao terminal
            location.check()

            // usar imagem: seta marcacao usando a camera
            Glide.with(this@MainActivity).load(R.drawable.ic_person_black_24dp).into(findViewById<ImageView>(R.id.marcacao_foto_image))
            // The same captured image feeds recognition and becomes the marking's photo.
            val image = cameraFragment.take()

            // reconhecimento
            progressView.visibility = View.VISIBLE
            val result = ReconhecimentoFacial.pesquisar(image)
            progressView.visibility = View.INVISIBLE

            // carregar
            Glide.with(this@MainActivity).load(image).into(findViewById<ImageView>(R.id.marcacao_foto_image))

            // procurando usuario
            val user = if (result.valido) usuarioMonitor?.getById(result.id) else null

            // valido?
            if (user == null) {
                toastError(R.string.usuario_nao_identificado)
                exibirCodigoParaMarcacao()
                clearInterface()
                button.isEnabled = true
                return@launch
            }

            // dados marcacao
            val localizacaoAtual = location.localizacaoAtual ?: Localizacao.defaulEmpty()
            // Unlike the PIN flow, this marking always carries a photo plus the recognition
            // result.
            marcacao = Marcacao(
                    fotografarAtivo = cameraFragment.isTakePicture(),
                    foto = image,
                    usuario = user,
                    localizacao = localizacaoAtual,
                    identificacaoFacial = result
            )

            // preenche dados
            preencherDadosMarcacao()

            // exibir confirmacao
            exibirConfirmacaoMarcacao()
            button.isEnabled = true
        }
    }

    /**
     * confirmar marcacao (sem reconhecimento)
     */
    private fun confirmarMarcacao() {
        // validacao inicial
        findViewById<EditText>(R.id.codigo_text).let {
            // An empty field returns before any coroutine or animation starts.
            if (it.text.isEmpty()) {
                return@confirmarMarcacao
            }
        }

        launch {
            // iniciando a animacao
            findViewById<ButtonLoading>(R.id.codigo_confirmar_button).apply {
                animationStart()

                // pesquisando usuario
                val user = usuarioMonitor?.getByPin(this@MainActivity.findViewById<EditText>(R.id.codigo_text).text.toString().toIntOrNull() ?: -1)
                if (user == null) {
                    toastError(R.string.usuario_nao_encontrado_error)
                    clearInterface()
                    return@launch
                }

                // validar se o reconhecimento facial e obrigatorio para o usuario
                val userContext = UsuarioContext.getInstance()
                // The PIN is refused only when the account, the user's face recognition and the
                // user's mandatory flag are all true; with any one false, PIN marking proceeds.
                if (userContext.conta.reconhecimentoFacial &&
                            user.reconhecimentoFacial &&
                            user.reconhecimentoFacialObrigatorio) {
                    toastError(R.string.reconhecimento_facial_obrigatorio)
                    clearInterface()
                    return@launch
                }

                // localizacao terminal
                location.check()

                // usar imagem: seta marcacao usando a camera
                var image: ByteArray? = null
                Glide.with(this@MainActivity).load(R.drawable.ic_person_black_24dp).into(this@MainActivity.findViewById<ImageView>(R.id.marcacao_foto_image))
                // A photo is taken only when the fragment reports picture taking; otherwise foto
                // stays null and the placeholder avatar remains.
                if (cameraFragment.isTakePicture()) {
                    image = cameraFragment.take()
                    Glide.with(this@MainActivity).load(image).into(this@MainActivity.findViewById<ImageView>(R.id.marcacao_foto_image))
                }

                // dados marcacao
                val localizacaoAtual = location.localizacaoAtual ?: Localizacao.defaulEmpty()
                marcacao = Marcacao(
                        fotografarAtivo = cameraFragment.isTakePicture(),
                        foto = image,
                        usuario = user,
                        localizacao = localizacaoAtual
                )

                // continuando
                animationSucess()
                // The confirmation card is filled before it is shown, then the button's loading
                // state ends.
                preencherDadosMarcacao()
                exibirConfirmacaoMarcacao()
                stop()
            }
        }
    }

    /**
     * exibir a confirmacao da marcação
     */
    private fun exibirConfirmacaoMarcacao() {
        // view
        timeoutMarcacao.startTimer()
        // Starts the countdown first, so its ticks relabel the cancel button while the
        // confirmation card is visible.
        findViewById<CardView>(R.id.camera_cardview).setInvisibleWithTransation()
        findViewById<CardView>(R.id.informe_codigo_cardview).setInvisibleWithTransation()
        findViewById<CardView>(R.id.marcacao_confirmacao_cardview).setVisibleWithTransation()
    }

    /**
     * exibir codigo
     */
    internal fun exibirCodigoParaMarcacao() {
        // reativar camera
        launch {
            // Reached from cancel, timeout expiry and failed face recognition; the camera is
            // re-prepared in the background while the cards switch back.
            cameraFragment.prepare()
        }

        timeoutMarcacao.stopTimer()
        findViewById<CardView>(R.id.marcacao_confirmacao_cardview).setInvisibleWithTransation()
        findViewById<CardView>(R.id.camera_cardview).setVisibleWithTransation()
        findViewById<CardView>(R.id.informe_codigo_cardview).setVisibleWithTransation()
        findViewById<CardView>(R.id.camera_cardview).invalidate()
    }

    /**
     * prencher os dados da marcacao
     */
    internal suspend fun preencherDadosMarcacao() {
        // With no marking set, the confirmation card is left unchanged.
        val marcacao = this.marcacao ?: return
        findViewById<TextView>(R.id.usuario_nome_text).text = marcacao.usuario.nomeCompleto

        // carregar pin: com ou sem mascara
        val userContext = UsuarioContext.getInstance()
        if (userContext.ocultarDigitacaoPin) {
            // Masking keeps the digit count. For example, pin 1234 becomes "****", four characters
            // for four digits.
            findViewById<TextView>(R.id.usuario_codigo_text).text = getString(R.string.codigo_label_concat, "*".repeat(marcacao.usuario.pin.toString().length))
        } else {
            findViewById<TextView>(R.id.usuario_codigo_text).text = getString(R.string.codigo_label_concat, marcacao.usuario.pin.toString())
        }

        // Shows only the time of the marking, formatted with DateUtils.hoursFormat.
        findViewById<TextView>(R.id.marcacao_hora_text).text = marcacao.dataHora.parseSafe(DateUtils.hoursFormat)

        // carregar avatar
        marcacao.usuario.also {
            it.loadThumb(this, findViewById(R.id.usuario_avatar_image))
        }
    }

    /**
     * click em um numero
     */
    fun codigoNumeroClicked(view: View) {
        // Taking a View gives it a click-handler shape; anything other than a MaterialButton is
        // ignored, and the button's label is appended to the code.
        if (view !is MaterialButton) {
            return
        }
        // add numero
        findViewById<EditText>(R.id.codigo_text).also {
            it.plusText(view.text.toString())
        }
    }

    /**
     * Hide UI
     */
    internal fun hideSystemUI() {
        try {
            // Immersive sticky fullscreen hides the status and navigation bars; a swipe reveals
            // them briefly. Other calls re-apply it after dialogs and lifecycle changes.
            val flagFullScreen = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            window.decorView.systemUiVisibility = flagFullScreen
        } catch (ignore: Exception) {

        }
    }

    override fun onFragmentCameraIdentificar(button: View, progress: View) {
        // The camera fragment's identify action runs the face recognition flow with its own button
        // and progress views.
        confirmarMarcacaoReconhecimentoFacial(button, progress)
    }

    override fun onFragmentPendenteSincronizacaoDismiss() {
        hideSystemUI()
    }

    override fun onFragmentAnaliseEstruturalClosed() {
        // The if without braces covers only StatusTerminalMonitor, created on Lollipop and later
        // and not stored here. The remaining steps run on every version: access control on Main,
        // marcacoes sync on IO and the idle timer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // monitor status terminal
            StatusTerminalMonitor(lifecycle, this, this)

        launch(Dispatchers.Main) {
            iniciarControleAcesso()
        }

        launch(Dispatchers.IO) {
            // sincronizacao marcacoes
            if (::marcacoesManager.isInitialized) {
                marcacoesManager.start()
            }
        }
        if (::descansoTimer.isInitialized) {
            descansoTimer.start()
        }
    }

    private suspend fun iniciarControleAcesso() {
        // Started immediately. Its first callback triggers logoff, and its second launches a
        // DispositivoService check in this activity's scope.
        controleAcesso = ControleAcessoDispositivo(this, lifecycle, { logoff() },
            { launch { DispositivoService(this@MainActivity).check() }})
            .also { it.start() }
    }
}
