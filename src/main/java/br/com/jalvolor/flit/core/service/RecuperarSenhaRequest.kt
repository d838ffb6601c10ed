/*
 * Asks Firebase Authentication to send a password-reset email to the stored address, awaiting the
 * returned task through awaitSucess.
 */
package br.com.jalvolor.flit.core.service

import br.com.jalvolor.flit.core.extension.awaitSucess

import com.google.firebase.auth.FirebaseAuth

internal class RecuperarSenhaRequest(
        private val email: String
) {
    suspend operator fun invoke() =
        FirebaseAuth.getInstance().sendPasswordResetEmail(email).awaitSucess()

}
