/*
 * Signs a terminal in with a CNPJ or CPF plus a PIN. The OK button starts disabled and is enabled
 * by the PIN field's text-change listener. A click checks Play Services, then runs a coroutine
 * with three steps. It first asks TerminalService whether a terminal exists for that document and
 * PIN. It then authenticates on the IO dispatcher, updates the device record and opens the
 * configured main activity. The document field is reformatted on focus changes according to its
 * digit count.
 */
package br.com.jalvolor.flitbox.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import br.com.jalvolor.flit.core.AppConf
import br.com.jalvolor.flit.core.context.ScopedAppActivity
import br.com.jalvolor.flit.core.custom.ButtonLoading
import br.com.jalvolor.flit.core.custom.Mask
import br.com.jalvolor.flit.core.extension.hideKeyboard
import br.com.jalvolor.flit.core.extension.setOnTextChange
import br.com.jalvolor.flit.core.service.DispositivoService
import br.com.jalvolor.flit.core.utils.AppDevice
import br.com.jalvolor.flitbox.R
import br.com.jalvolor.flitbox.service.TerminalService
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginPinActivity : ScopedAppActivity() {

    override fun managerLogout() = false

    private val ok_button by lazy { findViewById<ButtonLoading>(R.id.ok_button) }
    private val pin_text by lazy { findViewById<TextInputEditText>(R.id.pin_text) }
    private val pin_parent_text by lazy { findViewById<TextInputLayout>(R.id.pin_parent_text) }
    private val cnpjcpf_text by lazy { findViewById<TextInputEditText>(R.id.cnpjcpf_text) }
    private val cnpj_parent_text by lazy { findViewById<TextInputLayout>(R.id.cnpj_parent_text) }
    private val adquira_aqui_label by lazy { findViewById<TextView>(R.id.adquira_aqui_label) }

    companion object {
        private const val CPF_MASK = "###.###.###-##"
        private const val CNPJ_MASK = "##.###.###/####-##"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_pin)

        ok_button.setOnClickListener {
            if (AppDevice.checkPlayServices(this)) {
                onLogin()
            }
        }

        ok_button.isEnabled = false
        // Typing also clears any PIN error left by a failed authentication.
        findViewById<TextInputEditText>(R.id.pin_text).setOnTextChange { count ->
            pin_parent_text.error = null
            ok_button.isEnabled = count > 0
        }

        // The focus flag is ignored, so this runs both when the field gains and when it loses
        // focus. For example, eleven digits get CPF_MASK and the CPF hint, fourteen get CNPJ_MASK,
        // and thirteen are left unmasked with the generic hint.
        cnpjcpf_text.setOnFocusChangeListener { _, _ ->
            val value = cnpjcpf_text.text?.toString() ?: ""
            val valueWithoutMask = Mask.unConvert(value)
            // 11 digits is a CPF, 14 digits a CNPJ
            when (valueWithoutMask.length) {
                11 -> {
                    cnpj_parent_text.hint = getString(R.string.cpf_hint_text)
                    cnpjcpf_text.setText(Mask.convert(valueWithoutMask, CPF_MASK))
                }
                14 -> {
                    cnpj_parent_text.hint = getString(R.string.cnpj_hint_text)
                    cnpjcpf_text.setText(Mask.convert(valueWithoutMask, CNPJ_MASK))
                }
                else -> {
                    cnpj_parent_text.hint = getString(R.string.cnpj_cpf_hint_text)
                    cnpjcpf_text.setText(valueWithoutMask)
                }
            }
        }

        adquira_aqui_label.setOnClickListener {
            val siteFlit = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.flit_site_url)))
            startActivity(siteFlit)
        }
    }

    override fun onResume() {
        super.onResume()
        AppDevice.checkPlayServices(this)
    }

    /**
     * Every failure path calls stop on the button so the user can retry.
     */
    private fun onLogin() = launch {

        hideKeyboard()
        ok_button.animationStart()

        // The document is sent as it appears in the field, including any mask characters, and is
        // only trimmed.
        val cnpj = cnpjcpf_text.text.toString().trim()
        val pin = pin_text.text.toString().trim()
        // The lambda gets the failure, logs it and flags the document field. A null result ends
        // the login here.
        val existe = TerminalService.existe(cnpj, pin) {
            Log.i("FalhaAutenticacao", "Mensagem: $it", it)
            cnpjcpf_text.error = getString(R.string.terminal_empresa_nao_encontrado_error_message)
            cnpjcpf_text.requestFocus()
        }

        if (existe == null) {
            ok_button.stop()
            return@launch
        }

        // The pair carries the success flag and the message that is shown under the PIN field when
        // login fails.
        val (login, message) = withContext(Dispatchers.IO) {
            TerminalService.autenticar(this@LoginPinActivity, pin)
        }

        if (!login) {
            pin_parent_text.error = message
            ok_button.stop()
            return@launch
        }

        DispositivoService(this@LoginPinActivity).update()
        ok_button.animationSucess()

        startActivity(Intent(this@LoginPinActivity, AppConf.data.mainActivity))
        // The login screen is finished, so going back does not return to it.
        supportFinishAfterTransition()
    }
}
