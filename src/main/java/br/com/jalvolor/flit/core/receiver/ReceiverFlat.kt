/*
 * Base for self-registering broadcast receivers: subclasses supply an IntentFilter and handle
 * matching intents in received().
 */
package br.com.jalvolor.flit.core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

abstract class ReceiverFlat(val context: Context): BroadcastReceiver() {

    /// Variable: registered
    private var registered: Boolean = false

    /// Variable: intentFilter
    abstract val intentFilter: IntentFilter

    // Receiver
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) { return }
        // Only the first action of the filter is matched, and broadcasts with any other action are
        // ignored.
        if (intent.action == intentFilter.getAction(0)) { received(intent = intent) }
    }

    // Iniciar
    fun start() {
        // The registered flag makes repeated start() calls no-ops, and it lets stop() skip
        // unregistering a receiver that was never registered.
        if (registered) { return }
        registered = true
        context.registerReceiver(this, intentFilter)
    }

    // Parar
    fun stop() {
        if (!registered) { return }
        context.unregisterReceiver(this)
        registered = false
    }

    // Abstract
    abstract fun received(intent: Intent)
}
