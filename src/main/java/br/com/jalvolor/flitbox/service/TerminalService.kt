/*
 * Looks up and signs in a terminal through Firebase, and reads the shared user context. existe
 * sends a CNPJ and PIN map to a callable cloud function on the IO dispatcher. autenticar signs in
 * with an email built from the PIN and a password read from resources, then turns the outcome into
 * a success flag and a message. loadUser and getLocalizacao read stored user and perimeter data.
 */
package br.com.jalvolor.flitbox.service

import android.content.Context
import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.extension.await
import br.com.jalvolor.flit.core.extension.awaitException
import br.com.jalvolor.flit.core.function.asyncPerformanceTimeOut
import br.com.jalvolor.flit.core.model.Localizacao
import br.com.jalvolor.flit.core.model.UsuarioLocal
import br.com.jalvolor.flitbox.R
import br.com.jalvolor.flitbox.firebase.converter.TerminalConverter
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TerminalService {

    /**
     * Uses the perimeter's coordinates only when the perimeter is active; otherwise it returns the
     * empty default location.
     */
    suspend fun getLocalizacao(): Localizacao {
        val perimetro = UsuarioContext.getInstance().perimetro
        return if (perimetro.ativo) Localizacao.defaultTab(
            perimetro.latitude,
            perimetro.longitude
        ) else Localizacao.defaulEmpty()
    }

    companion object {

        private const val FUNCAO_CONSULTAR_TERMINAL = "consultarTerminal"

        suspend fun existe(
            cnpj: String,
            pin: String,
            onException: (Exception?) -> Unit
        ): HttpsCallableResult? {
            return withContext(Dispatchers.IO) {
                val data: Map<String, String> =
                    TerminalConverter().consultaMap(cnpj, pin)
                val task: Task<HttpsCallableResult> = FirebaseFunctions.getInstance()
                    .getHttpsCallable(FUNCAO_CONSULTAR_TERMINAL)
                    .call(data)
                // Failures go to onException, and the result type is nullable, so callers must
                // handle a null result.
                task.await(onException)
            }
        }

        suspend fun autenticar(
            context: Context,
            pin: String
        ): Pair<Boolean, String> {
            // The sign-in runs under a 50000 ms limit; a null result from this block becomes the
            // connection-failure message.
            return asyncPerformanceTimeOut(50000L, "TerminalService.autenticar") {

                // The login email is the PIN followed by this suffix, so PIN "1234" signs in as
                // "1234" plus the suffix.
                val userEmailSufix = context.getString(R.string.app_terminal_email_sufix)
                val senha = context.getString(R.string.app_terminal_senha)

                val response = FirebaseAuth.getInstance()
                    .signInWithEmailAndPassword("$pin$userEmailSufix", senha)

                val exception = response.awaitException()
                val usuarioNaoEncontradoError =
                    context.getString(R.string.terminal_nao_encontrado_error_text)
                val connectionError =
                    context.getString(R.string.falha_conexao_internet_error_text)

                // Network errors give the connection message, and every other exception gives the
                // not-found message. With no exception, the context is cleared and
                // UsuarioContext.autenticado() decides the flag, which may still be false.
                val result = when (exception) {
                    is FirebaseNetworkException -> Pair(false, connectionError)
                    is FirebaseAuthInvalidCredentialsException -> Pair(
                        false,
                        usuarioNaoEncontradoError
                    )
                    is Exception -> Pair(false, usuarioNaoEncontradoError)
                    else -> {
                        UsuarioContext.clear()
                        Pair(UsuarioContext.autenticado(), usuarioNaoEncontradoError)
                    }
                }
                // Failed logins must not leave a partial Firebase session behind
                if (!result.first)
                    // Runs for any false flag, including a sign-in that raised no exception but
                    // was not reported as authenticated.
                    FirebaseAuth.getInstance().signOut()
                result
            } ?: Pair(false, context.getString(R.string.falha_conexao_internet_error_text))
        }

        /**
         * Runs the converter lookup on the IO dispatcher and returns its possibly null user.
         */
        suspend fun loadUser(id: String): UsuarioLocal? {
            return withContext(Dispatchers.IO) {
                TerminalConverter().of(id)
            }
        }
    }
}
