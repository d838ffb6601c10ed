// Stand-in for com.google.firebase:firebase-auth (no registry here serves it): the members the project
// calls, with email/password accounts on flitstubs.FirebaseBackend. The signed-in user is kept in the
// app's SharedPreferences, so it outlives a restart like the real SDK's.
package com.google.firebase.auth

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import flitstubs.FirebaseBackend
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor(private val backend: FirebaseBackend) {
    private val preferences = backend.context.getSharedPreferences("flit-firebase-auth", Context.MODE_PRIVATE)
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    var currentUser: FirebaseUser? = preferences.getString("uid", null)
        ?.let { FirebaseUser(it, preferences.getString("email", null), preferences.getString("displayName", null)) }
        private set

    val uid: String? get() = currentUser?.uid

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /** The listener is called once now and then on each sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        FirebaseBackend.post { listener.onAuthStateChanged(this) }
    }

    /**
     * The returned task is already complete here, with the listeners posted during the call; the
     * SDK completes sign-in asynchronously after its network round trip.
     */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (!backend.isOnline()) return Tasks.forException(FirebaseNetworkException("A network error has occurred"))
        val account = backend.account(email)
        if (account == null || account.value["password"] != password) {
            return Tasks.forException(FirebaseAuthInvalidCredentialsException("The supplied auth credential is incorrect"))
        }
        change(FirebaseUser(account.key, account.value["email"] as String?, account.value["displayName"] as String?))
        return Tasks.forResult(object : AuthResult {})
    }

    fun signOut() {
        if (currentUser != null) change(null)
    }

    /** The backend notes the request on the account, as auth.json's passwordResetAt. */
    fun sendPasswordResetEmail(email: String): Task<Void> {
        if (!backend.isOnline()) return Tasks.forException(FirebaseNetworkException("A network error has occurred"))
        val account = backend.account(email) ?: return Tasks.forException(FirebaseAuthException("There is no user with this email"))
        backend.recordPasswordReset(account.key)
        return Tasks.forResult(null)
    }

    private fun change(user: FirebaseUser?) {
        currentUser = user
        preferences.edit().putString("uid", user?.uid).putString("email", user?.email)
            .putString("displayName", user?.displayName).apply()
        listeners.forEach { FirebaseBackend.post { it.onAuthStateChanged(this) } }
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseAuth = FirebaseBackend.get().let { it.single(FirebaseAuth::class.java) { FirebaseAuth(it) } }
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?)

interface AuthResult

/**
 * Holds only a message here; the SDK's FirebaseAuthException also takes an error code and returns
 * it from getErrorCode.
 */
open class FirebaseAuthException internal constructor(message: String) : FirebaseException(message)

class FirebaseAuthInvalidCredentialsException internal constructor(message: String) : FirebaseAuthException(message)
