// Stand-in for Firebase Cloud Messaging's service base class: the served firebase-messaging needs
// the real firebase-iid (Google's token server); this Service only offers the onNewToken hook.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
