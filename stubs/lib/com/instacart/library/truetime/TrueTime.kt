// Stand-in for TrueTime (com.instacart.library.truetime, not served by the registry): a small SNTP
// client. initialize() asks the NTP host on UDP port 123 and throws when no usable answer comes;
// now() is the server time carried forward on the uptime clock, so a changed device clock does not
// move it. withSharedPreferencesCache keeps the offset until the device restarts.
package com.instacart.library.truetime

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Date

class TrueTime private constructor() {

    private var ntpHost: String? = null
    private var connectionTimeout = 30_000
    private var serverResponseDelayMax = 750

    fun withSharedPreferencesCache(context: Context): TrueTime = apply {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }

    fun withNtpHost(host: String): TrueTime = apply { ntpHost = host }

    fun withConnectionTimeout(millis: Int): TrueTime = apply { connectionTimeout = millis }

    fun withServerResponseDelayMax(millis: Int): TrueTime = apply { serverResponseDelayMax = millis }

    @Throws(IOException::class)
    fun initialize() {
        val host = checkNotNull(ntpHost) { "no NTP host" }
        val request = ByteArray(48).also { it[0] = 0x1B } // version 3, mode 3 (client)
        val response = ByteArray(48)
        val t1: Long
        val t4: Long
        val uptime: Long
        DatagramSocket().use { socket ->
            socket.soTimeout = connectionTimeout
            t1 = System.currentTimeMillis()
            writeTimestamp(request, 40, t1)
            socket.send(DatagramPacket(request, 48, InetAddress.getByName(host), 123))
            socket.receive(DatagramPacket(response, 48))
            t4 = System.currentTimeMillis()
            uptime = SystemClock.elapsedRealtime()
        }
        val mode = response[0].toInt() and 7
        val stratum = response[1].toInt() and 0xFF
        if (mode != 4 || stratum !in 1..15) throw IOException("bad NTP answer: mode $mode, stratum $stratum")
        if ((24 until 32).any { response[it] != request[it + 16] }) throw IOException("NTP answer to another request")
        val t2 = readTimestamp(response, 32)
        val t3 = readTimestamp(response, 40)
        val delay = (t4 - t1) - (t3 - t2)
        if (delay > serverResponseDelayMax) throw IOException("NTP answer delay $delay ms over $serverResponseDelayMax ms")
        val ntpOffset = ((t2 - t1) + (t3 - t4)) / 2
        offset = t4 + ntpOffset - uptime
        preferences?.edit()?.putLong(KEY_OFFSET, offset!!)?.putLong(KEY_UPTIME, uptime)?.apply()
    }

    companion object {
        private const val PREFERENCES = "com.instacart.library.truetime"
        private const val KEY_OFFSET = "offset"
        private const val KEY_UPTIME = "uptime"
        private const val NTP_EPOCH_OFFSET = 2_208_988_800_000L // 1900-01-01 to 1970-01-01, ms

        private val instance = TrueTime()
        @Volatile private var preferences: SharedPreferences? = null
        @Volatile private var offset: Long? = null

        @JvmStatic
        fun build(): TrueTime = instance

        /** The true time, from the last answer or the cache; throws until there is one. */
        @JvmStatic
        fun now(): Date {
            val known = offset ?: cachedOffset() ?: throw IllegalStateException("TrueTime not initialized")
            return Date(SystemClock.elapsedRealtime() + known)
        }

        // A cached offset holds while the uptime clock has not restarted since it was taken.
        private fun cachedOffset(): Long? = preferences
            ?.takeIf { it.contains(KEY_OFFSET) && SystemClock.elapsedRealtime() >= it.getLong(KEY_UPTIME, 0) }
            ?.getLong(KEY_OFFSET, 0)

        private fun writeTimestamp(buffer: ByteArray, index: Int, millis: Long) {
            val ntp = millis + NTP_EPOCH_OFFSET
            val seconds = ntp / 1000
            val fraction = (ntp % 1000) * 0x100000000L / 1000
            for (i in 0 until 4) {
                buffer[index + i] = (seconds shr (24 - 8 * i)).toByte()
                buffer[index + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
            }
        }

        private fun readTimestamp(buffer: ByteArray, index: Int): Long {
            var seconds = 0L
            var fraction = 0L
            for (i in 0 until 4) {
                seconds = (seconds shl 8) or (buffer[index + i].toLong() and 0xFF)
                fraction = (fraction shl 8) or (buffer[index + 4 + i].toLong() and 0xFF)
            }
            return seconds * 1000 + fraction * 1000 / 0x100000000L - NTP_EPOCH_OFFSET
        }
    }
}
