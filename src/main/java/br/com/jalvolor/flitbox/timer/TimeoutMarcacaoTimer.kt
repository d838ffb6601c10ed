/*
 * Runs a 60-second Android countdown that reports the remaining whole seconds every half second,
 * then calls a finish callback. Callbacks reach the caller only between onStart and onStop, and
 * onStop also cancels the countdown.
 */
package br.com.jalvolor.flitbox.timer

import android.os.CountDownTimer

private const val TIMEOUT = 60000L

class TimeoutMarcacaoTimer(
    val onTimerTick: (Int) -> Unit,
    val onFinished: () -> Unit
) {

    private var timer: CountDownTimer
    private var interfaceAtiva: Boolean = false

    init {
        timer = object: CountDownTimer(TIMEOUT, 500){
            override fun onTick(millisUntilFinished: Long) {
                if(!interfaceAtiva) return
                // Integer division rounds down, so 59700 ms reports 59.
                val time = (millisUntilFinished / 1000).toInt()
                onTimerTick(time)

            }

            override fun onFinish() {
                if(!interfaceAtiva) return
                onFinished()
            }
        }
    }

    fun startTimer() {
        // Cancelling first makes each call restart the full 60 seconds.
        timer.cancel()
        timer.start()
    }

    fun stopTimer() {
        timer.cancel()
    }

    fun onStart(){
        interfaceAtiva = true
    }

    fun onStop(){
        interfaceAtiva = false
        timer.cancel()
    }
}
