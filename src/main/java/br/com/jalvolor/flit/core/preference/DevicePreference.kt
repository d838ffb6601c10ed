/*
 * Keeps a device id and an app code in private shared preferences. Each getter reads the stored
 * value directly, so reads see writes made through any instance.
 */
package br.com.jalvolor.flit.core.preference

import android.content.Context
import br.com.jalvolor.flit.core.utils.DispositivoUtils

class DevicePreference(context: Context) {

    private val preferences = context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)

    val deviceId: String = DispositivoUtils.getDeviceId(context)

    // Falls back to the device id when no id has been stored yet
    var id: String = ""
        get() = preferences.getString(ID, deviceId) ?: deviceId
        set(value) {
            preferences.edit().putString(ID, value).apply()
            field = value
        }

    /**
     * Reads -1 until a code has been stored. apply() updates the preferences in memory at once and
     * writes them to disk in the background.
     */
    var appCode: Int = -1
        get() = preferences.getInt(APP_CODE, -1)
        set(value) {
            preferences.edit().putInt(APP_CODE, value).apply()
            field = value
        }

    companion object {
        private const val NAME_PREFERENCE = "DevicePreference"
        private const val ID = "id"
        private const val APP_CODE = "app_code"
    }
}
