/*
 * Registers Android notification channels, either built here with high importance, lights,
 * vibration, a badge and public lock-screen visibility, or passed in ready-made. Both paths do
 * nothing below API 26, where the platform has no channels.
 */
package br.com.jalvolor.flit.core.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import br.com.jalvolor.flit.core.R

class NotificationFlitChannel(val context: Context) {

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Builds the channel and hands it to the system in one step. If the id already exists, the
     * system updates only its name and description and keeps the user's settings.
     */
    fun register(id: String, name: String, description: String = "") {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val priority = NotificationManager.IMPORTANCE_HIGH
            NotificationChannel(id, name, priority).apply {
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // The pattern waits 1000 ms, then vibrates for 1000 ms.
                vibrationPattern = longArrayOf(1000, 1000)
                lightColor = ContextCompat.getColor(context, R.color.colorAccentSec)
                // Channels take a description from API 26, like the channel itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setDescription(description)
                }
                notificationManager.createNotificationChannel(this)
            }
        }
    }

    fun register(channel: NotificationChannel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(channel)
        }
    }
}
