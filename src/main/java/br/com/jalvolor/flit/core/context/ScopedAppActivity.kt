/*
 * Base activity that ties its coroutines to its lifecycle and listens for logout events on the
 * default EventBus while started. A new Job is made in onCreate and cancelled in onDestroy, so
 * launching before onCreate throws on the uninitialised job. Subclasses that override these
 * lifecycle methods must call super.
 */
package br.com.jalvolor.flit.core.context

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity
import br.com.jalvolor.flit.core.AppConf
import br.com.jalvolor.flit.core.event.LogoutEvent
import br.com.jalvolor.flit.core.service.UsuarioService
import com.google.firebase.auth.FirebaseAuth
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class ScopedAppActivity : AppCompatActivity(), CoroutineScope {

    /**
     * A plain Job, so one failed child cancels all of this activity's other coroutines.
     */
    private lateinit var job: Job

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main + loggingExceptionHandler

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = Job()
    }

    @CallSuper
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    @CallSuper
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    @CallSuper
    override fun onStop() {
        // Events posted while the activity is stopped are not delivered here.
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogoutEvent(event: LogoutEvent) {
        // Subclasses return false to ignore logout; with no signed-in Firebase user nothing
        // happens either.
        if (!managerLogout()) {
            return
        }
        val firebaseAuth = FirebaseAuth.getInstance()
        if (firebaseAuth.currentUser == null) {
            return
        }
        Log.e("onLogoutEvent", "Logout")
        val intent = Intent(this, AppConf.data.loginActivity)
        // Clearing the task leaves the login screen alone on the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()
        UsuarioService().signOut()
    }

    open fun managerLogout(): Boolean {
        return true
    }
}
