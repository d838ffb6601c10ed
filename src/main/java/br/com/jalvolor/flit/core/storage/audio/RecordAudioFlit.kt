/*
 * Records microphone audio to an MPEG-4/AAC file while a timer reports the elapsed time, after
 * Dexter has checked the record-audio permission. start must come first: it checks permission,
 * creates a file for a new id, prepares the recorder on IO, then starts the recorder and a 500 ms
 * timer. The timer updates tempoAudio and tempoAudioMillis and passes the elapsed time to
 * onChangeTime on Main. save or stop end the recording. running, the recorder, the timer and
 * horaInicio are shared by these methods and the timer thread.
 */
package br.com.jalvolor.flit.core.storage.audio

import android.Manifest
import android.app.Activity
import android.media.MediaRecorder
import android.util.Log
import br.com.jalvolor.flit.core.R
import br.com.jalvolor.flit.core.extension.between
import br.com.jalvolor.flit.core.extension.parseSafe
import br.com.jalvolor.flit.core.firebase.Firestore
import br.com.jalvolor.flit.core.permission.PermissionListener
import br.com.jalvolor.flit.core.utils.DateUtils
import br.com.jalvolor.flit.core.utils.newTime
import com.crashlytics.android.Crashlytics
import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener
import com.karumi.dexter.listener.multi.DialogOnAnyDeniedMultiplePermissionsListener
import java.io.File
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.joda.time.LocalTime

class RecordAudioFlit(scope: CoroutineScope, val activity: Activity) : CoroutineScope by scope {

    var id: String = ""
    var running: Boolean = false
    /**
     * tempoAudio and tempoAudioMillis are written from the Timer's own thread, not from Main.
     */
    var tempoAudio: String = "00:00"
    var tempoAudioMillis: Long = 0
    /**
     * Start time of the current recording; the timer measures elapsed time from it.
     */
    internal var horaInicio: LocalTime = newTime()
    private var timer: TimerTask? = null
    private var file: File? = null
    private var mediaRecorder: MediaRecorder? = null

    init {
        id = Firestore.newId()
    }

    suspend fun start(onChangeTime: (LocalTime) -> Unit): Boolean = withContext(Dispatchers.Main) {
        if (!possuiPermissao(activity)) return@withContext false

        running = true
        // A fresh id on each start gives each recording its own file, replacing the id set in
        // init.
        id = Firestore.newId()
        file = AudioFile(activity).createFile(id)

        // The recorder is only kept once prepare() has succeeded
        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(BIT_RATE)
            setAudioChannels(1)
            setOutputFile(file?.absolutePath)
            setOnInfoListener { mr, what, extra -> Log.d(TAG, "MediaRecord") }

            try {
                // On failure, return@withContext leaves start with false, and release() frees the
                // native recorder.
                withContext(Dispatchers.IO) { prepare() }
            } catch (e: Exception) {
                running = false
                release()
                Log.e(TAG, "MediaRecord", e)
                Crashlytics.logException(e)
                return@withContext false
            }
        }

        // Set before the timer is scheduled, because the first run has zero delay and would
        // otherwise measure from an earlier time.
        horaInicio = newTime()
        timer = newTimer(onChangeTime)
        mediaRecorder?.start()

        return@withContext true
    }

    fun save(): File? {
        // Called on Main, stop() runs at once, so the recorder has stopped when the file is
        // returned.
        if (!running) return null

        stop()
        return file
    }

    /**
     * Main.immediate runs the body at once when the caller is already on Main, so save() can
     * return the file after recording has ended; from other threads the body is queued.
     */
    fun stop() = launch(Dispatchers.Main.immediate) {
        mediaRecorder?.stop()
        mediaRecorder?.release()
        mediaRecorder = null

        timer?.cancel()
        running = false
    }

    /**
     * A new Timer is created per start; it runs the task immediately and then every 500 ms on its
     * background thread.
     */
    private fun newTimer(onChangeTime: (LocalTime) -> Unit) = object : TimerTask() {
        override fun run() {
            val horaAtual = newTime()
            val time = horaAtual.between(horaInicio)
            tempoAudio = time.parseSafe(DateUtils.secondsFormat)
            // For example, an elapsed time of 1 min 30.5 s gives 90500.
            tempoAudioMillis = time.millisOfDay.toLong()
            launch(Dispatchers.Main) { onChangeTime(time) }
        }
    }.also { Timer().schedule(it, 0, 500) }

    suspend fun isPermission() = possuiPermissao(activity)

    companion object {
        internal val TAG = RecordAudioFlit::class.java.simpleName
        // 32 kbit/s, used with one channel.
        private const val BIT_RATE = 32_000
    }

}

/**
 * Suspends until Dexter reports and resumes with true only if RECORD_AUDIO is granted; the
 * composite listener also shows the dialog on denial.
 */
internal suspend fun possuiPermissao(activity: Activity) = suspendCancellableCoroutine<Boolean> {
    val dialogListener = DialogOnAnyDeniedMultiplePermissionsListener.Builder
            .withContext(activity)
            .withTitle("Sem permissão")
            .withMessage("Sem acesso para iniciar a gravação do aúdio.")
            .withButtonText(R.string.ok)
            .withIcon(R.drawable.fliticon)
            .build()
    val permissionListener = PermissionListener { report ->
        it.resume(report.areAllPermissionsGranted())
    }
    val listener = CompositeMultiplePermissionsListener(dialogListener, permissionListener)

    Dexter.withActivity(activity)
            .withPermissions(Manifest.permission.RECORD_AUDIO)
            .withListener(listener)
            .check()

}
