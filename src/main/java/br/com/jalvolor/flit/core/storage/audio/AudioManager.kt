/*
 * Groups a player and a recorder that share one scope and activity; stop halts playback first,
 * then recording.
 */
package br.com.jalvolor.flit.core.storage.audio

import android.app.Activity

import kotlinx.coroutines.CoroutineScope

class AudioManager(
    scope: CoroutineScope,
    val activity: Activity
) {

    @JvmField
    val player = PlayAudioFlit(scope, activity)
    @JvmField
    val recorder = RecordAudioFlit(scope, activity)

    fun stop() {
        player.stop()
        recorder.stop()
    }
}
