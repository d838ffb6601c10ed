/*
 * Stores the push notification token in private shared preferences. Each new value is also sent to
 * the backend through UsuarioService on an IO coroutine in appScope.
 */
package br.com.jalvolor.flit.core.preference

import android.content.Context
import android.util.Log
import br.com.jalvolor.flit.core.context.appScope
import br.com.jalvolor.flit.core.service.UsuarioService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FirebasePreference(context: Context) {

    private val preferences = context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)

    // Setting a new token also sends it to the backend
    var notificationToken: String = ""
        get() = preferences.getString(NOTIFICATION_TOKEN, "") ?: ""
        set(value) {
            // The log reads the getter before the write below, so it shows the token stored
            // before. The backend call is not awaited, and the token is stored whether or not that
            // call succeeds.
            Log.i("FirebasePreference", "Velho: $notificationToken - Novo token: $value")
            appScope.launch(Dispatchers.IO) {
                UsuarioService().alterarTokenNotification(value)
            }
            preferences.edit().putString(NOTIFICATION_TOKEN, value).apply()
            field = value
        }

    companion object {
        private const val NAME_PREFERENCE = "FirebasePreference"
        private const val NOTIFICATION_TOKEN = "notification_token"
    }
}
