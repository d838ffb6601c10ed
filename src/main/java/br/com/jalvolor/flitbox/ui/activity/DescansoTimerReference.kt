/*
 * Exposes one MainActivity's descansoTimer as a bound, mutable property reference, so holders can
 * read or replace that activity's timer through the kotlin.reflect property interface.
 */
package br.com.jalvolor.flitbox.ui.activity

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class DescansoTimerReference(activity: MainActivity) :
    MutablePropertyReference0(activity) {
    override fun get(): Any {
        return (receiver as MainActivity).descansoTimer
    }

    /**
     * The cast fails on null or on any value that is not a DescansoTimer.
     */
    override fun set(value: Any?) {
        (receiver as MainActivity).descansoTimer = value as DescansoTimer
    }

    override val name: String get() {
        return "descansoTimer"
    }

    override fun getSignature(): String {
        return "getDescansoTimer()Lbr/com/jalvolor/flitbox/ui/activity/DescansoTimer;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainActivity::class.java)
    }
}
