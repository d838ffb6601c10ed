/*
 * Counts down idle time and starts a rest period when it runs out. Each userTouch restarts the
 * countdown unless a rest is already showing. onFinish calls onStartSleep and opens
 * DescansoFragment; closing that fragment posts EventSleep, which calls onStopSleep and starts a
 * new countdown. The object registers itself as a lifecycle observer, subscribes to EventBus while
 * started, and cancels the countdown on stop; start must be called to arm it.
 */
package br.com.jalvolor.flitbox.ui.activity

import android.os.CountDownTimer
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import br.com.jalvolor.flitbox.event.EventSleep
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DescansoTimer(val activity: MainActivity, lifecycle: Lifecycle, val timeSleepMinutes: Int, val onStartSleep: () -> Unit, val onStopSleep: () -> Unit): LifecycleObserver {

    companion object {
        /**
         * Milliseconds per minute; for example, 5 minutes gives 300000 ms, logged every 10 s by
         * onTick.
         */
        const val TEMPO_SLEEP = 60 * 1000
        const val TEMPO_SLEEP_TICK = 10 * 1000L
    }

    /**
     * A value of -1 gives -60000, but userTouch never starts the timer in that case.
     */
    private val timeSleepMillis = timeSleepMinutes * TEMPO_SLEEP

    /**
     * True from onFinish until EventSleep arrives, and blocks userTouch from restarting meanwhile.
     */
    private var onSleepShowing = false

    private val timer = object: CountDownTimer(timeSleepMillis.toLong(), TEMPO_SLEEP_TICK){
        override fun onFinish() {
            onSleepShowing = true
            onStartSleep()
            // Showing a fragment after the state is saved would throw on commit.
            if(!activity.supportFragmentManager.isStateSaved){
                DescansoFragment.newInstance(activity.supportFragmentManager)
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            Log.d("DescansoTimer", "Tempo para descanço: ${millisUntilFinished / 1000} segundos...")
        }
    }

    init {
        lifecycle.addObserver(this)

    }

    fun start(){
        userTouch()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onStart() {
        // ON_START can repeat, and registering twice would throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onStop() {
        // A new countdown begins only on the next userTouch, start or EventSleep.
        timer.cancel()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(eventSleep: EventSleep) {
        onSleepShowing = false
        onStopSleep()
        userTouch()
    }

    /**
     * Restarts the full duration from zero, so touches keep postponing the rest.
     */
    fun userTouch(){
        if (onSleepShowing) return
        timer.cancel()
        // -1 disables the rest timer
        if (timeSleepMinutes == -1) return
        timer.start()
    }

}
