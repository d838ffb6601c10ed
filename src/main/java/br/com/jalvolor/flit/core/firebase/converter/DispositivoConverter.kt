/*
 * Builds the Firestore maps that describe the current Android device. toMap gathers build data,
 * the device id and the screen size, and toMapMarcacao adds the battery level and time zone for a
 * punch record. The timezone_value key written here is the one ConversorDataMarcacao reads back.
 */
package br.com.jalvolor.flit.core.firebase.converter

import android.app.Activity
import android.os.Build
import br.com.jalvolor.flit.core.utils.DateUtils
import br.com.jalvolor.flit.core.utils.DispositivoUtils
import com.google.firebase.firestore.FieldValue
import java.util.TimeZone

class DispositivoConverter {

    companion object {
        private const val FIELD_ID = "id"
        const val FIELD_DEVICE_ID = "device_id"
        const val FIELD_DATE = "date"
        private const val FIELD_UPDATE = "version"
        private const val FIELD_MODEL = "model"
        private const val FIELD_VERSION_SDK = "version_sdk"
        private const val FIELD_VERSION_RELEASE = "version_realise"
        private const val FIELD_MANUFACTURER = "manufacturer"
        private const val FIELD_BRAND = "brand"
        private const val FIELD_SCREEN = "screen"
        private const val FIELD_NIVEL_BATERIA = "bateria"
        const val FIELD_NIVEL_TIMEZONE_VALUE = "timezone_value"
        private const val FIELD_NIVEL_TIMEZONE_VALUE_NAME = "timezone_value_name"
    }

    fun toMap(activity: Activity): Map<String, Any> {

        return mapOf(
            FIELD_ID to Build.ID,
            FIELD_DEVICE_ID to DispositivoUtils.getDeviceId(activity),
            FIELD_DATE to FieldValue.serverTimestamp(),
            FIELD_MODEL to Build.MODEL,
            FIELD_VERSION_SDK to Build.VERSION.SDK_INT,
            FIELD_VERSION_RELEASE to Build.VERSION.RELEASE,
            FIELD_MANUFACTURER to Build.MANUFACTURER,
            FIELD_BRAND to Build.BRAND,
            FIELD_SCREEN to DispositivoUtils.getScreenSize(activity),
            FIELD_UPDATE to FieldValue.increment(1L)
        )
    }

    fun toMapMarcacao(activity: Activity): Map<String, Any> {
        val nivelBateria = DispositivoUtils.getBateryLevel(activity)
        val timezoneValue = DateUtils.getTimeZoneValue()
        val timeZone = TimeZone.getDefault()
        // toMap's result is copied into a mutable map so the three extra keys can be added. None
        // of them clash with toMap's keys.
        return toMap(activity).toMutableMap().apply {
            putAll(
                mapOf(
                    FIELD_NIVEL_BATERIA to nivelBateria,
                    FIELD_NIVEL_TIMEZONE_VALUE to timezoneValue,
                    FIELD_NIVEL_TIMEZONE_VALUE_NAME to timeZone.displayName
                )
            )
        }
    }
}
