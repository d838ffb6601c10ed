/*
 * Keeps the current signed-in user as one cached UsuarioLocal shared through a companion object.
 * getInstance loads it on first use, or after clear or logout, by calling reload, which maps the
 * FirebaseAuth uid to a user through loadUserService and starts UsuarioMonitor to keep the cache
 * current. start registers an auth listener that updates Crashlytics and notifies the caller.
 */
package br.com.jalvolor.flit.core.context

import android.util.Log
import br.com.jalvolor.flit.core.event.LogoutEvent
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flit.core.model.UsuarioLocal
import br.com.jalvolor.flit.core.service.UsuarioLocalService
import com.crashlytics.android.Crashlytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.greenrobot.eventbus.EventBus

abstract class UsuarioContext {
    companion object {
        val tag = UsuarioContext::class.java.simpleName

        /**
         * Null means not loaded yet or dropped, so the next getInstance call reloads.
         */
        private var instance: UsuarioLocal? = null
        private val mutex = Mutex()
        private val mutexInstance = Mutex()

        /**
         * Kept as a var so the loader can be replaced; by default it looks the user up by uid
         * through UsuarioLocalService.
         */
        var loadUserService: suspend (uid: String) -> UsuarioLocal? = { uid -> UsuarioLocalService.getById(uid) }

        @JvmStatic
        fun start(onUserChange: () -> Unit) {
            // Runs on each auth state change but leaves the cache alone; the caller's onUserChange
            // decides whether to clear it.
            FirebaseAuth.getInstance().addAuthStateListener {
                val firebaseUser = it.currentUser

                Log.i(tag, "User state change ${firebaseUser?.uid}")
                initCrashlytics(it)

                onUserChange()
            }
        }

        @JvmStatic
        suspend fun getInstance(): UsuarioLocal {
            mutexInstance.withLock {
                if (instance == null) {
                    reload()
                }

                // If no user was loaded, the fallback is returned without being stored, so every
                // later call runs reload again.
                return instance ?: UsuarioLocal.naoAutenticado()
            }
        }

        var dispositivoReference: (id: String) -> DocumentReference = { id -> FirebaseCollection.usuarios().document(id) }

        @JvmStatic
        suspend fun reference(): DocumentReference {
            val usuarioLocal = getInstance()
            // With nobody signed in, the id comes from the unauthenticated fallback user.
            return dispositivoReference.invoke(usuarioLocal.id)
        }

        @JvmStatic
        suspend fun autenticado(): Boolean {
            val usuario = getInstance()
            return usuario.autenticado
        }

        @JvmStatic
        suspend fun clear() {
            instance = null
            // Dropping the cache and then calling getInstance loads the user again right away.
            getInstance()
        }

        @JvmStatic
        fun logout() {
            UsuarioMonitor.stop()
            FirebaseAuth.getInstance().signOut()
            instance = null
        }

        suspend private fun reload() {
            mutex.withLock {
                Log.i(tag, "Reload")

                val currentUser = FirebaseAuth.getInstance().currentUser

                // With no signed-in user the uid is null, the loader is skipped and the cache
                // stays null.
                instance = currentUser?.uid?.let { loadUserService(it) }

                // Keeps the cached user in sync and fires a logout once it is no longer authenticated
                instance?.let {
                    UsuarioMonitor.start(it) {
                        instance = it

                        if (!it.autenticado) {
                            EventBus.getDefault().post(LogoutEvent())
                        }
                    }
                }

                Log.i(tag, "Reload end")
            }
        }

        private fun initCrashlytics(firebaseAuth: FirebaseAuth?) {
            firebaseAuth?.let {
                Log.i(tag, "FirebaseAuth: ${firebaseAuth.uid} - ${firebaseAuth.currentUser?.displayName}")
                // With no signed-in user the uid, email and name passed here are null.
                Crashlytics.setUserIdentifier(firebaseAuth.uid)
                Crashlytics.setUserEmail(firebaseAuth.currentUser?.email)
                Crashlytics.setUserName(firebaseAuth.currentUser?.displayName)
            }
        }
    }
}
