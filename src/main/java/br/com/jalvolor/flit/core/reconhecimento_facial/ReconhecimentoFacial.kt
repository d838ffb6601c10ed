/*
 * Looks up a face by sending a photo to the Firebase callable function "rf_pesquisar" and turning
 * the reply into a Face. pesquisar builds the request with buildValue, which reads the current
 * account id from UsuarioContext. It waits up to 15 seconds and runs the call inside
 * asyncPerformance under the same function name. A thrown exception yields Face.invalido().
 * isValidForCurrentUser then checks a returned Face against the logged-in user.
 */
package br.com.jalvolor.flit.core.reconhecimento_facial

import android.util.Base64

import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.function.asyncPerformance
import br.com.jalvolor.flit.core.extension.awaitSafe

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException

import android.util.Log

import java.util.concurrent.TimeUnit

abstract class ReconhecimentoFacial {
    companion object {
        private const val FUNCAO_PESQUISAR = "rf_pesquisar"

        suspend fun pesquisar(bitmap: ByteArray): Face = asyncPerformance(FUNCAO_PESQUISAR) {
            try {
                val callable = FirebaseFunctions.getInstance()
                    .getHttpsCallable(FUNCAO_PESQUISAR)
                    .withTimeout(15, TimeUnit.SECONDS)

                val result = callable
                    .call(buildValue(bitmap))
                    .awaitSafe()

                // A null call result is passed on as null data, so Face.convert decides how an
                // empty reply is represented.
                val face = Face.convert(result?.data)
                Log.e("ReconhecimentoFacial", "Value $face")
                face
            } catch (e: FirebaseFunctionsException) {
                Log.e("ReconhecimentoFacial", "Error ${e.details}")
                Face.invalido()
            } catch (e: Exception) {
                Face.invalido()
            }
        }

        /**
         * Both conditions must hold: a face matching the user's id but flagged invalid is
         * rejected.
         */
        suspend fun isValidForCurrentUser(face: Face): Boolean =
            face.valido && face.id == UsuarioContext.getInstance().id

        private suspend fun buildValue(foto: ByteArray): Map<String, String> {
            val contaId = UsuarioContext.getInstance().contaId
            // Base64.DEFAULT inserts line breaks in the encoded text, so the server must accept
            // wrapped Base64.
            val photoBase64 = Base64.encodeToString(foto, Base64.DEFAULT)

            return mapOf(
                "contaId" to contaId,
                "foto" to photoBase64
            )
        }
    }
}
