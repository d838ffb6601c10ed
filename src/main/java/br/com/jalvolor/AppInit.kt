/*
 * Sets up the process before any activity starts: it plugs user-loading and device-document
 * lookups into UsuarioContext, registers the app's login and main screens with AppConf, starts
 * Joda time and the offline clock, then configures Firebase. Order matters: the UsuarioContext
 * hooks are assigned before UsuarioContext.start runs, and both Firebase databases get persistence
 * enabled before start can touch them. A Firebase Performance trace times the database setup and
 * the user context start.
 */
package br.com.jalvolor

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDex

import br.com.jalvolor.flit.core.AppConf
import br.com.jalvolor.flit.core.context.appScope
import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.extension.TrueTimeFlit
import br.com.jalvolor.flit.core.firebase.FirebaseCollection
import br.com.jalvolor.flitbox.R
import br.com.jalvolor.flitbox.service.TerminalService
import br.com.jalvolor.flitbox.ui.activity.LoginPinActivity
import br.com.jalvolor.flitbox.ui.activity.MainActivity

import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.perf.FirebasePerformance

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.danlew.android.joda.JodaTimeAndroid

class AppInit : Application() {

    private val tag: String = AppInit::class.java.simpleName

    companion object {
        private const val APPNAME = "flit tab"
        private const val DEVICE = "android"
    }

    override fun onCreate() {
        super.onCreate()

        // Both hooks are assigned here so they exist by the time UsuarioContext.start is called
        // further down.
        UsuarioContext.loadUserService = { TerminalService.loadUser(it) }
        UsuarioContext.dispositivoReference = { FirebaseCollection.dispositivos().document(it) }

        AppConf.init(
            AppConf.Data(
                loginActivity = LoginPinActivity::class.java,
                mainActivity = MainActivity::class.java,
                name = APPNAME, version = "1.4.2", applicationId = "br.com.jalvolor.flitbox",
                code = 53, isFlitTab = true
            )
        )

        JodaTimeAndroid.init(this)

        //Inicial o relogio offline
        appScope.launch(Dispatchers.IO) { TrueTimeFlit.initialize(this@AppInit) }

        FirebaseApp.initializeApp(this)
        Log.i(tag, "Apps: ${FirebaseApp.getApps(this)}")

        val trace = FirebasePerformance.getInstance().newTrace("AppInit $DEVICE")
        trace.start()
        // Realtime Database persistence can only be enabled before the instance is used in any
        // other way, so this must stay ahead of UsuarioContext.start.
        FirebaseDatabase.getInstance(getString(R.string.database_url)).setPersistenceEnabled(true)

        val settings = FirebaseFirestoreSettings.Builder()
            .setPersistenceEnabled(true)
            .build()
        val firebaseFirestore = FirebaseFirestore.getInstance()
        // Firestore settings likewise have to be assigned before the instance is used for anything
        // else.
        firebaseFirestore.firestoreSettings = settings
        UsuarioContext.start {}
        trace.stop()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed right after the base context is attached so secondary dex classes load before
        // onCreate.
        MultiDex.install(this)
    }

}
