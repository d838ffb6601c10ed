/*
 * Sets up the TrueTime clock from time.google.com with a shared-preferences cache. Both timeouts
 * are 2000 ms. A failed start is only logged, so the app continues without a synced clock.
 */
package br.com.jalvolor.flit.core.extension

import android.content.Context
import android.util.Log

import com.instacart.library.truetime.TrueTime

class TrueTimeFlit {

    companion object {
        @JvmStatic
        fun initialize(context: Context) {
            try {
                TrueTime.build()
                    .withSharedPreferencesCache(context)
                    .withNtpHost("time.google.com")
                    .withConnectionTimeout(2000)
                    .withServerResponseDelayMax(2000)
                    .initialize()
            } catch (ignore: Exception) {
                Log.e("TrueTimeFlit", "Não inicializado", ignore)
            }
        }
    }
}
