/*
 * Plays one stored recording at a time on the main thread, keyed by an id that AudioFile maps to a
 * file. init prepares a MediaPlayer through a suspending helper and keeps it with its id and a
 * stop callback, which pause, start, isPlaying and isInit then use. stop fires that callback and
 * releases the player, and init calls it before switching ids.
 */
package br.com.jalvolor.flit.core.storage.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log

import java.io.File

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class PlayAudioFlit(
    coroutineScope: CoroutineScope,
    val context: Context,
) : CoroutineScope by coroutineScope {

    private var player: MediaPlayer? = null

    private var onStoped: () -> Unit = {}

    private var id: String = ""

    /**
     * A freshly prepared player sits at position 0, so it counts as started only once playback has
     * moved past 0 and the id matches.
     */
    fun isInit(id: String) = (player?.currentPosition ?: 0) > 0 && this.id == id

    /**
     * MediaPlayer reports -1 when no duration is known; that case and a missing player both give
     * 0.
     */
    fun duration() = if ((player?.duration ?: 0) >= 0) player?.duration?.toLong() ?: 0 else 0

    suspend fun init(id: String, onPlayerEnd: () -> Unit, onStopped: () -> Unit) =
        withContext(Dispatchers.Main) {
            if (player != null && isPlaying(id)) {
                return@withContext true
            } else {
                // Runs before id and onStoped are replaced, so the previous caller's stop callback
                // fires, not the new one.
                stop()

                this@PlayAudioFlit.id = id
                onStoped = onStopped

                Log.i(TAG, "createPlayer")
                val audioFile = AudioFile(context).get(id)

                // A missing file returns false with no player, though the new id and callback are
                // already stored.
                if (audioFile?.exists() != true) {
                    return@withContext false
                }

                Log.i(TAG, "MediaPlayer.newInstance")
                try {
                    // Exceptions from setDataSource or prepare land in the catch below, and an
                    // error listener resuming null makes the result false.
                    player = createPlayer(audioFile) {
                        onPlayerEnd()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Falha player", e)
                    return@withContext false
                }
                return@withContext player != null
            }
        }

    /**
     * Resumes only from the prepared or error listener; on error the player is released and null
     * is resumed, or, once playing, no longer kept.
     */
    private suspend fun createPlayer(audioFile: File, onCompletion: () -> Unit) =
        suspendCancellableCoroutine<MediaPlayer?> { cont ->
            val player = MediaPlayer()
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            player.setAudioAttributes(audioAttributes)
            player.setDataSource(context, Uri.fromFile(audioFile))
            player.setOnPreparedListener {
                Log.i(TAG, "setOnPreparedListener")
                cont.resume(it)
            }
            player.setOnErrorListener { media, _, _ ->
                Log.i(TAG, "setOnErrorListener")
                try {
                    media.stop()
                    media.release()
                } catch (e: Exception) {
                    Log.i(TAG, "setOnErrorListener", e)
                }
                if (cont.isActive) cont.resume(null) else this@PlayAudioFlit.player = null
                // Returning true marks the error as handled, so the completion listener is not
                // triggered.
                true
            }
            player.setOnCompletionListener {
                Log.i(TAG, "setOnCompletionListener")
                onCompletion()
            }

            player.prepare()
        }

    fun pause() {
        Log.i(TAG, "pause")
        player?.pause()
    }

    fun start() {
        Log.i(TAG, "start")
        player?.start()
    }

    fun isPlaying(id: String) = player?.isPlaying == true && this.id == id

    fun stop() {
        // Runs even when no player exists, so the same callback can fire on repeated stops.
        onStoped()
        Log.i(TAG, "playerStop - isNull: ${player == null} - playing: ${player?.isPlaying == true}")
        player?.also {
            if (it.isPlaying) {
                it.stop()
            }
            it.reset()
            it.release()
        }
        player = null
    }

    companion object {
        internal val TAG = PlayAudioFlit::class.java.simpleName
    }
}
