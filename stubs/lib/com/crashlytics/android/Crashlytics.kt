// Stand-in for the legacy Fabric Crashlytics static API (not served by the registry): logs
// exceptions and messages, tagged with the user identity, with android.util.Log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    private const val TAG = "Crashlytics"

    private var userId: String? = null
    private var userEmail: String? = null
    private var userName: String? = null

    @JvmStatic
    fun logException(throwable: Throwable?) {
        Log.e(TAG, "non-fatal for ${user()}", throwable)
    }

    @JvmStatic
    fun log(message: String?) {
        Log.i(TAG, "${user()}: $message")
    }

    @JvmStatic
    fun setUserIdentifier(id: String?) {
        userId = id
    }

    @JvmStatic
    fun setUserEmail(email: String?) {
        userEmail = email
    }

    @JvmStatic
    fun setUserName(name: String?) {
        userName = name
    }

    private fun user() = "user $userId <$userEmail> $userName"
}
