package br.com.jalvolor.flitbox.ui.activity

import br.com.jalvolor.flitbox.model.ScopedFragmentCamera
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Bound, writable reference to the receiver's cameraFragment; set throws ClassCastException unless
 * the value is a ScopedFragmentCamera.
 */
internal class MainActivityOnRequestPermissionsResult1(activity: MainActivity) :
    MutablePropertyReference0(activity) {
    override fun get(): Any {
        return (receiver as MainActivity).cameraFragment
    }

    override fun set(value: Any?) {
        (receiver as MainActivity).cameraFragment = value as ScopedFragmentCamera
    }

    override val name: String get() {
        return "cameraFragment"
    }

    override fun getSignature(): String {
        // Getter descriptor; renaming or retyping cameraFragment requires changing this string.
        return "getCameraFragment()Lbr/com/jalvolor/flitbox/model/ScopedFragmentCamera;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainActivity::class.java)
    }
}
