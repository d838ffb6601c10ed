/*
 * Calls a callback when the calendar day changes while a lifecycle owner is resumed. Each resume
 * starts a timer that compares the stored date with today, and each pause cancels it. The stored
 * date moves forward before the callback runs.
 */
package br.com.jalvolor.flit.core.observer

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import br.com.jalvolor.flit.core.extension.isToday
import br.com.jalvolor.flit.core.utils.newDate
import java.util.Timer
import java.util.TimerTask
import org.joda.time.LocalDate

class DayChangeObserver(
    lifecycle: Lifecycle,
    val onDayChange: () -> Unit
) : LifecycleObserver {

    private var date: LocalDate = newDate()
    private var timer: Timer? = null

    init {
        lifecycle.addObserver(this@DayChangeObserver)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun onResume() {
        Log.d("DayChangeObserver", "onResume")
        // Cancel the previous timer, and its thread, so repeated resumes don't stack checks.
        timer?.cancel()
        // A cancelled Timer accepts no new tasks, so each resume builds a new daemon timer. The
        // check runs first after 1 s, then every 10 s, on the timer's thread, so onDayChange does
        // not run on the main thread.
        val timer = Timer(true)
        val task = object : TimerTask() {
            override fun run() {
                if (!date.isToday()) {
                    Log.d("DayChangeObserver", "onDataChanged")
                    date = newDate()
                    onDayChange()
                }
            }
        }
        timer.schedule(task, 1000, 10_000)
        this.timer = timer
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun onPause() {
        Log.d("DayChangeObserver", "onPause")
        timer?.cancel()
    }
}
