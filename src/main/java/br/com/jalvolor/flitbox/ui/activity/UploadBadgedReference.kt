/*
 * Exposes MainActivity's uploadBadged as a mutable property reference bound to one activity, so
 * callers can read and write it through get and set on that receiver.
 */
package br.com.jalvolor.flitbox.ui.activity

import com.minibugdev.drawablebadge.DrawableBadge

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class UploadBadgedReference(activity: MainActivity) :
    MutablePropertyReference0(activity) {
    override fun get(): Any = (receiver as MainActivity).uploadBadged
    override val name: String get() = "uploadBadged"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(MainActivity::class.java)
    /**
     * JVM descriptor of the getter: it takes no arguments and returns DrawableBadge.
     */
    override fun getSignature(): String = "getUploadBadged()Lcom/minibugdev/drawablebadge/DrawableBadge;"

    /**
     * The cast throws unless value is a non-null DrawableBadge.
     */
    override fun set(value: Any?) {
        (receiver as MainActivity).uploadBadged = value as DrawableBadge
    }
}
