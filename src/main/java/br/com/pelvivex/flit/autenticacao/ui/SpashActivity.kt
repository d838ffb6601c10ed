/*
 * Routes the user from the splash screen: with no Firebase user, or when UsuarioContext does not
 * report them as authenticated, it opens the configured login screen, otherwise it initialises the
 * user and opens the main screen.
 */
package br.com.pelvivex.flit.autenticacao.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import br.com.jalvolor.flit.core.AppConf
import br.com.jalvolor.flit.core.context.ScopedAppActivity
import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.extension.initUser

import com.google.firebase.auth.FirebaseAuth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import br.com.pelvivex.flit.autenticacao.R as FirebaseLogin

class SpashActivity : ScopedAppActivity() {

    override fun managerLogout(): Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FirebaseLogin.layout.activity_spash)
    }

    override fun onResume() {
        super.onResume()
        // Routing runs on every resume, not only on creation, so coming back to this screen
        // re-checks the login state.
        reinit()
    }

    private fun reinit() = launch(Dispatchers.Main) {
        val user = FirebaseAuth.getInstance().currentUser

        when {
            user == null -> irPara(AppConf.data.loginActivity)
            !UsuarioContext.autenticado() -> irPara(AppConf.data.loginActivity)
            else -> {
                // The user is initialised before the main screen opens, and only when both checks
                // pass.
                initUser()
                irPara(AppConf.data.mainActivity)
            }
        }

    }

    private fun irPara(activity: Class<out Activity>) {
        startActivity(Intent(this, activity))
        // Finishing here keeps the back button from returning to the splash screen.
        supportFinishAfterTransition()
    }

}
