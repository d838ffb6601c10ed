/*
 * Wraps a given MainActivity's marcacoesManager as a bound, mutable property reference: get and
 * set act on that activity, while name, getter signature and owning class describe the property
 * for reflection.
 */
package br.com.jalvolor.flitbox.ui.activity

import br.com.jalvolor.flit.core.storage.marcacao.MarcacoesServiceStorageManager
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class MarcacoesManagerReference(activity: MainActivity) :
    MutablePropertyReference0(activity) {
    override fun get(): Any {
        return (receiver as MainActivity).marcacoesManager
    }

    /**
     * The cast fails on null or on any value that is not a MarcacoesServiceStorageManager.
     */
    override fun set(value: Any?) {
        (receiver as MainActivity).marcacoesManager = value as MarcacoesServiceStorageManager
    }

    override val name: String get() {
        return "marcacoesManager"
    }

    override fun getSignature(): String {
        return "getMarcacoesManager()Lbr/com/jalvolor/flit/core/storage/marcacao/MarcacoesServiceStorageManager;"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainActivity::class.java)
    }
}

/**
 * Produces a comparable reference with the language's bound-reference syntax, tied to the activity
 * passed in.
 */
private fun marcacoesManagerRef(activity: MainActivity) = activity::marcacoesManager
