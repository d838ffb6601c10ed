/*
 * Keeps a per-user presence record in Firebase Realtime Database in step with the activity
 * lifecycle. On resume it writes ativo=true with a server timestamp and starts a timer that
 * rewrites it periodically, and on pause it cancels the timer and writes ativo=false. The period
 * is read from a shared database parameter by a listener registered at construction and removed on
 * destroy, which can also reschedule a running timer.
 */
package br.com.jalvolor.flitbox.service

import android.app.Activity
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.utils.DispositivoUtils
import br.com.jalvolor.flitbox.R

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener

import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.schedule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val FREQUENCIA_ATUALIZACAO_PADRAO = 5000L // 5 segundos

class StatusTerminalMonitor(lifecycle: Lifecycle, val scope: CoroutineScope,
                            val activity: Activity) :
    LifecycleObserver {

    private val database = FirebaseDatabase.getInstance(activity.getString(R.string.database_url))

    /**
     * Current period in ms; it is only read when onResume schedules the timer.
     */
    private var frequenciaAtualizacao: Long = FREQUENCIA_ATUALIZACAO_PADRAO

    private val frequenciaReference = database.reference.child("parametros").child("frequencia_atualizacao_ms")
    private val frequenciaListener: ValueEventListener

    init {
        lifecycle.addObserver(this)

        frequenciaListener = frequenciaReference
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // A value of 10000 or "10000" gives 10000 ms, while a missing or non-numeric
                    // value falls back to 5000; an unchanged value does not reschedule.
                    val frequencia = snapshot.value?.toString()?.toLongOrNull() ?: FREQUENCIA_ATUALIZACAO_PADRAO
                    if (frequencia != frequenciaAtualizacao) {
                        frequenciaAtualizacao = frequencia
                        Log.d("StatusTerminalMonitor", "Config: $frequenciaAtualizacao")
                        // Rerunning onResume cancels the running task and reschedules it with the
                        // new period; while paused, the next resume takes it.
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onResume()
                    }
                }

                override fun onCancelled(error: DatabaseError) {

                }

            })
    }

    /**
     * Reads contaId and id on every call, so each write targets whichever user is in context at
     * that moment.
     */
    private suspend fun terminalRef(): DatabaseReference {
        return database.reference
            .child(UsuarioContext.getInstance().contaId)
            .child(UsuarioContext.getInstance().id)
    }

    companion object {
        /**
         * ServerValue.TIMESTAMP is a placeholder that the server replaces with its own time on
         * write.
         */
        private fun toMap(ativo: Boolean  = true): Map<String, Any> {
            return mapOf(
                "ativo" to ativo,
                "data" to ServerValue.TIMESTAMP
            )
        }
    }

    private var timer: TimerTask? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun onResume() {
        scope.launch(Dispatchers.IO) {
            terminalRef().setValue(toMap(true))
        }
        timer?.cancel()
        // Reenvia o status periodicamente enquanto houver conexão
        timer = Timer(true).schedule(1000L, frequenciaAtualizacao) {
            scope.launch(Dispatchers.IO) {
                // Only the periodic writes check connectivity; the resume and pause writes are
                // always issued.
                if(DispositivoUtils.getConectivityInfo(activity).connected) {
                    terminalRef().setValue(toMap())
                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun onPause() {
        // Stops further scheduled ticks, which would otherwise keep writing ativo=true after the
        // inactive status.
        timer?.cancel()
        scope.launch(Dispatchers.IO) {
            terminalRef().setValue(toMap(ativo=false))
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onDestroy() {
        // Stops database callbacks from calling onResume after the lifecycle has ended.
        frequenciaReference.removeEventListener(frequenciaListener)
    }


}
