/*
 * Extension functions that attach the signed-in user to Firebase data. addDefaultAnalytics merges
 * user fields into a Bundle. initUser runs on the IO dispatcher and stops unless a Context is
 * given and UsuarioContext reports the user as authenticated. It then, in order, refreshes the
 * stored notification token, sets Firebase Analytics user properties and tags Crashlytics with the
 * user. Every key comes from the private constants at the end of the file.
 */
package br.com.jalvolor.flit.core.extension

import android.content.Context
import android.os.Bundle
import android.util.Log

import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.model.Usuario
import br.com.jalvolor.flit.core.model.UsuarioLocal
import br.com.jalvolor.flit.core.preference.FirebasePreference

import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * With a Firebase user, a new bundle gets the defaults first, and putAll then copies this bundle
 * over them. A caller's own "email" key therefore wins. With no user, the receiver comes back
 * unchanged.
 */
fun Bundle.addDefaultAnalytics(): Bundle {
    val currentUser = FirebaseAuth.getInstance().currentUser

    return if(currentUser != null) {
        val uuid = currentUser.uid
        val nomeCompleto = currentUser.displayName
        // A null email or display name becomes an empty string instead of being left out.
        val email = currentUser.email?.toLowerCase() ?: ""
        val tracking = bundleOf(
            SO.bundleTo(ANDROID),
            USUARIO_ID.bundleTo(uuid),
            NOME.bundleTo(nomeCompleto ?: ""),
            EMAIL.bundleTo(email)
        )
        tracking.putAll(this)
        tracking
    } else {
        this
    }
}

suspend fun Context?.initUser() = withContext(Dispatchers.IO) {
    if(this@initUser == null) return@withContext

    Log.d("FirebaseAuth", "initUser")
    val authenticated = UsuarioContext.autenticado()

    if(!authenticated) return@withContext

    val usuario = UsuarioContext.getInstance()

    this@initUser.initVerifyUserToken()
    this@initUser.initAnalytics(usuario)
    initCrashlytics(usuario)
}

/**
 * The name is capitalized only at its first character, the same as the analytics "nome" property.
 */
private fun initCrashlytics(usuario: Usuario) {
    Log.d("FirebaseAuth", "initCrashlytics")

    Crashlytics.setUserIdentifier(usuario.id)
    Crashlytics.setUserEmail(usuario.email)
    Crashlytics.setUserName(usuario.nomeCompleto.capitalize())
}

private fun Context?.initAnalytics(usuario: UsuarioLocal) {
    if(this != null) {
        Log.d("FirebaseAuth", "initAnalytics")
        with(FirebaseAnalytics.getInstance(this)) {
            setUserId(usuario.id)
            setUserProperty(USUARIO_ID, usuario.id)
            setUserProperty(NOME, usuario.nomeCompleto.capitalize())
            setUserProperty(EMAIL, usuario.email.toLowerCase())
            setUserProperty(SO, ANDROID)
            setUserProperty(CONTA_ID, usuario.contaId)
            setUserProperty(EMPRESA_ID, usuario.empresaId)
            setUserProperty(CNPJ, usuario.empresa.cnpj)
            // If the address is null, the safe calls pass null for all four location properties.
            setUserProperty(PAIS, usuario.empresa.localizacao.endereco?.pais)
            setUserProperty(UF, usuario.empresa.localizacao.endereco?.estado)
            setUserProperty(CIDADE, usuario.empresa.localizacao.endereco?.cidade)
            setUserProperty(BAIRRO, usuario.empresa.localizacao.endereco?.bairro)
        }
    }
}

private suspend fun Context?.initVerifyUserToken() {
    if(this != null) {
        Log.d("FirebaseAuth", "initVerifyUserToken")
        // Suspends until the instance ID task finishes. A null result or token leaves the stored
        // token alone.
        val instanceIdResult = FirebaseInstanceId.getInstance().instanceId.await()
        val token = instanceIdResult?.token

        if(token != null) {
            val firebasePreference = FirebasePreference(this)
            val usuario = UsuarioContext.getInstance()

            // Only a changed token is written, both to the UsuarioContext user and to
            // FirebasePreference. Calling again with the same token writes nothing.
            if(token != usuario.tokenNotificacao) {
                UsuarioContext.getInstance().tokenNotificacao = token
                firebasePreference.notificationToken = token
            }
        }
    }
}

private const val ANDROID = "android"
private const val BAIRRO = "bairro"
private const val CIDADE = "cidade"
private const val CNPJ = "cnpj_empresa"
private const val CONTA_ID = "conta_id"
private const val EMAIL = "email"
private const val EMPRESA_ID = "empresa_id"
private const val NOME = "nome"
private const val PAIS = "pais"
private const val SO = "so"
private const val UF = "uf"
private const val USUARIO_ID = "usuario_id"
