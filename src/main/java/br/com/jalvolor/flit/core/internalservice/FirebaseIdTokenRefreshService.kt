/*
 * Receives each new Firebase Cloud Messaging registration token, logs it and saves it as
 * notificationToken in FirebasePreference.
 */
package br.com.jalvolor.flit.core.internalservice

import android.util.Log
import br.com.jalvolor.flit.core.preference.FirebasePreference
import com.google.firebase.messaging.FirebaseMessagingService

class FirebaseIdTokenRefreshService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i("MonitorChatFirestore", "token: $token")
        FirebasePreference(this).notificationToken = token
    }

}
