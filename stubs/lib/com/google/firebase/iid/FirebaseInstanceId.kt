// Stand-in for Firebase Instance ID, whose real client needs Google's token server: the token of
// this installation is made once, kept in the app's preferences and handed out as a completed Task.
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseInstanceId private constructor(private val context: Context) {

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(InstanceIdResult(token()))

    private fun token(): String = synchronized(FirebaseInstanceId::class.java) {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        preferences.getString(KEY_TOKEN, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_TOKEN, it).apply() }
    }

    companion object {
        private const val PREFERENCES = "com.google.firebase.iid"
        private const val KEY_TOKEN = "token"

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = FirebaseInstanceId(FirebaseApp.getInstance().applicationContext)
    }
}
