/*
 * Stateless helpers that read device and app facts from Android system services, secure settings
 * and package info. Each call queries the system again, so the result reflects the moment of the
 * call. Only the device id keeps state, in a private preference file named after the object.
 */
package br.com.jalvolor.flit.core.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.provider.Settings
import java.util.UUID

object DispositivoUtils {

    private const val NAME_PREFERENCE = "DispositivoUtils"
    private const val DEVICE_ID = "device_id"

    enum class LocationMode { OFF, SENSORS_ONLY, BATTERY_SAVING, HIGH_ACCURACY }

    class ConectivityInfo(val connected: Boolean)

    /**
     * Gerado uma vez e guardado nas preferencias, o mesmo id vale para toda a instalacao.
     */
    fun getDeviceId(context: Context): String {
        val preferences = context.getSharedPreferences(NAME_PREFERENCE, Context.MODE_PRIVATE)
        /**
         * The first call stores a new random UUID and later calls return the stored one. apply
         * writes asynchronously, but the value is returned at once. Clearing app data removes the
         * file, so a new id is made.
         */
        return preferences.getString(DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(DEVICE_ID, it).apply()
        }
    }

    fun getScreenSize(activity: Activity): String =
        activity.resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels}" }

    /**
     * Percentual da bateria, -1 quando o sistema nao informa.
     */
    fun getBateryLevel(activity: Activity): Int {
        // A null receiver with this sticky action returns the last battery Intent without
        // registering anything. No Intent gives -1.
        val status = activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
        val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Example: level 45 on scale 50 gives 90. Integer division truncates, so 1 on 3 gives 33.
        return if (level < 0 || scale <= 0) -1 else level * 100 / scale
    }

    fun getConectivityInfo(context: Context): ConectivityInfo {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the info is null, which gives false.
        return ConectivityInfo(manager.activeNetworkInfo?.isConnected == true)
    }

    fun appName(context: Context): String = context.applicationInfo.loadLabel(context.packageManager).toString()

    /**
     * versionName can be null, and then an empty string is returned.
     */
    fun appVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    fun possuiGPSIntegrado(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)

    fun locationGpsActived(context: Context): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isProviderEnabled(LocationManager.GPS_PROVIDER)

    fun locationMode(activity: Activity): LocationMode {
        val mode = Settings.Secure.getInt(activity.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF)
        // The setting maps to the enum by position: 0 OFF, 1 SENSORS_ONLY, 2 BATTERY_SAVING, 3
        // HIGH_ACCURACY, the same order as the LOCATION_MODE_* constants. Keep the enum in this
        // order. Any other value gives OFF.
        return LocationMode.values().getOrElse(mode) { LocationMode.OFF }
    }
}
