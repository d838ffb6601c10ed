/*
 * Exposes MainActivity's cameraFragment as a mutable, zero-argument property reference bound to
 * one activity instance, so callers can read and write it through get and set on that receiver.
 */
package br.com.jalvolor.flitbox.ui.activity

import br.com.jalvolor.flitbox.model.ScopedFragmentCamera

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class CameraFragmentReference(activity: MainActivity) :
    MutablePropertyReference0(activity) {
    override fun get(): Any = (receiver as MainActivity).cameraFragment
    override val name: String get() = "cameraFragment"
    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(MainActivity::class.java)
    /**
     * JVM descriptor of the getter: it takes no arguments and returns ScopedFragmentCamera.
     */
    override fun getSignature(): String = "getCameraFragment()Lbr/com/jalvolor/flitbox/model/ScopedFragmentCamera;"

    /**
     * The cast throws unless value is a non-null ScopedFragmentCamera.
     */
    override fun set(value: Any?) {
        (receiver as MainActivity).cameraFragment = value as ScopedFragmentCamera
    }
}
