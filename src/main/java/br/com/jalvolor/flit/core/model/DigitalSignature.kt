/*
 * Builds a compact signed JWT for a Signable on Dispatchers.Default. The id and dates come from
 * the Signable, the subject is the current user's id, and the issuer is the app name and version.
 * getKey turns a string resource into the HMAC key and is exposed statically.
 */
package br.com.jalvolor.flit.core.model

import android.content.Context
import br.com.jalvolor.flit.core.R
import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.utils.DispositivoUtils
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import java.nio.charset.StandardCharsets
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DigitalSignature(val context: Context) {

    @Suppress("BlockingMethodInNonBlockingContext")
    suspend fun sign(signable: Signable) = withContext(Dispatchers.Default) {
        val appName = DispositivoUtils.appName(context)
        val appVersion = DispositivoUtils.appVersion(context)
        Jwts.builder()
                .setId(signable.id)
                .setSubject(UsuarioContext.getInstance().id)
                .setIssuer("${appName.toUpperCase()} $appVersion".trim())
                .setIssuedAt(signable.dateCreated.toDate())
                .setExpiration(signable.dateCreated.plusYears(5).toDate())
                .signWith(getKey(context))
                .compact()
    }

    companion object {

        @JvmStatic
        fun getKey(context: Context): SecretKeySpec {
            // The key bytes are the UTF-8 encoding of the resource string, labelled with HS512's
            // JCA name.
            return SecretKeySpec(context.getString(R.string.sigin_jwt_key).toByteArray(StandardCharsets.UTF_8),
                    SignatureAlgorithm.HS512.jcaName)
        }

    }

}
