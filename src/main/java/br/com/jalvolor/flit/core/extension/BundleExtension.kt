/*
 * Builds Android Bundles in a Kotlin style. Typed set overloads send each value type to the
 * matching Bundle put method, and bundleTo turns a key and value into a BundlePair whose action
 * calls those overloads. bundleOf either runs a builder lambda on a new Bundle or applies pairs in
 * order. The two getParcelable helpers read a Parcelable back from a Bundle that may be null.
 */
package br.com.jalvolor.flit.core.extension

import android.os.Binder
import android.os.Bundle
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import android.util.SparseArray
import java.io.Serializable

/**
 * Creates an empty Bundle, runs the builder with it as receiver and returns that same instance;
 * for example bundle { this["id"] = 3 } yields a Bundle holding the int 3 under id.
 */
public inline fun bundle(initFun: Bundle.() -> Unit): Bundle {
	val bundle = Bundle()
	initFun(bundle)
	return bundle
}

/**
 * Behaves exactly like bundle and only offers the builder under the bundleOf name.
 */
public inline fun bundleOf(initFun: Bundle.() -> Unit): Bundle {
	return bundle(initFun)
}

/**
 * Applies the pairs in argument order to one new Bundle, so a repeated key keeps the last value:
 * bundleOf("a" bundleTo 1, "a" bundleTo 2) holds 2. With no pairs the Bundle stays empty.
 */
public fun bundleOf(vararg pairs: BundlePair): Bundle {
	val bundle = Bundle()
	for (pair in pairs) {
		pair.apply(bundle)
	}
	return bundle
}

/**
 * Each bundleTo writes nothing when called; it captures key and value, and the set overload picked
 * by the value's static type runs only when the pair is applied. A String picks the String
 * overload over CharSequence and Serializable because it is the most specific match.
 */
public infix fun String.bundleTo(value: Boolean): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: Byte): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: Short): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: Int): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: Long): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: Float): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: Double): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: Char): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: CharSequence): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: String): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: Bundle): BundlePair = BundlePair {
	it.set(this, value)
}

/**
 * A class that is both Parcelable and Serializable matches this overload and the Serializable one
 * equally, so the call is ambiguous until the value is cast to one of them.
 */
public infix fun String.bundleTo(value: Parcelable): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: Serializable): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: Binder): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: Size): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: SizeF): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: BooleanArray): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: ByteArray): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: ShortArray): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: IntArray): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: LongArray): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: FloatArray): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: DoubleArray): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: CharArray): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: Array<CharSequence?>): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: Array<String?>): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: Array<Parcelable?>): BundlePair = BundlePair {
	it.set(this, value)
}

public infix fun String.bundleTo(value: SparseArray<out Parcelable?>): BundlePair = BundlePair {
	it.set(this, value)
}

// Stores a null entry under the key
public infix fun String.bundleTo(value: Void?): BundlePair = BundlePair {
	// A bare null literal fits only this overload because every other value parameter is non-null,
	// so "k" bundleTo null ends in putString(key, null).
	it.set(this, null)
}

public operator fun Bundle.set(key: String, value: Boolean): Unit = putBoolean(key, value)

public operator fun Bundle.set(key: String, value: Byte): Unit = putByte(key, value)

public operator fun Bundle.set(key: String, value: Short): Unit = putShort(key, value)

public operator fun Bundle.set(key: String, value: Int): Unit = putInt(key, value)

public operator fun Bundle.set(key: String, value: Long): Unit = putLong(key, value)

public operator fun Bundle.set(key: String, value: Float): Unit = putFloat(key, value)

public operator fun Bundle.set(key: String, value: Double): Unit = putDouble(key, value)

public operator fun Bundle.set(key: String, value: Char): Unit = putChar(key, value)

public operator fun Bundle.set(key: String, value: CharSequence): Unit = putCharSequence(key, value)

public operator fun Bundle.set(key: String, value: String): Unit = putString(key, value)

public operator fun Bundle.set(key: String, value: Bundle): Unit = putBundle(key, value)

public operator fun Bundle.set(key: String, value: Parcelable): Unit = putParcelable(key, value)

public operator fun Bundle.set(key: String, value: Serializable): Unit = putSerializable(key, value)

/**
 * The Binder, Size and SizeF setters lack the operator modifier, so bundle[key] = value does not
 * compile for them; call set by name, as the bundleTo pairs do.
 */
public fun Bundle.set(key: String, value: Binder): Unit = putBinder(key, value)

public fun Bundle.set(key: String, value: Size): Unit = putSize(key, value)

public fun Bundle.set(key: String, value: SizeF): Unit = putSizeF(key, value)

public operator fun Bundle.set(key: String, value: BooleanArray): Unit = putBooleanArray(key, value)

public operator fun Bundle.set(key: String, value: ByteArray): Unit = putByteArray(key, value)

public operator fun Bundle.set(key: String, value: ShortArray): Unit = putShortArray(key, value)

public operator fun Bundle.set(key: String, value: IntArray): Unit = putIntArray(key, value)

public operator fun Bundle.set(key: String, value: LongArray): Unit = putLongArray(key, value)

public operator fun Bundle.set(key: String, value: FloatArray): Unit = putFloatArray(key, value)

public operator fun Bundle.set(key: String, value: DoubleArray): Unit = putDoubleArray(key, value)

public operator fun Bundle.set(key: String, value: CharArray): Unit = putCharArray(key, value)

public operator fun Bundle.set(key: String, value: Array<CharSequence?>): Unit = putCharSequenceArray(key, value)

public operator fun Bundle.set(key: String, value: Array<String?>): Unit = putStringArray(key, value)

public operator fun Bundle.set(key: String, value: Array<Parcelable?>): Unit = putParcelableArray(key, value)

public operator fun Bundle.set(key: String, value: SparseArray<out Parcelable?>): Unit = putSparseParcelableArray(key, value)

/**
 * Because this writes through putString, the key is present with a null value: containsKey returns
 * true, getString returns null and getInt returns its default.
 */
public operator fun Bundle.set(key: String, value: Void?): Unit = putString(key, null)

/**
 * Returns null for a null Bundle or a missing key. Because T is reified, the as? check also runs
 * at runtime, so a stored Parcelable of another class gives null too.
 */
public inline fun <reified T : Parcelable> Bundle?.getParcelableUnSafe(key: String): T? {
	return this?.getParcelable<Parcelable>(key) as? T
}

/**
 * T is erased here, so as? T checks only against the Parcelable bound. A Parcelable of another
 * class is returned as is and fails with ClassCastException where the caller uses it as T. A null
 * Bundle or a missing key gives null.
 */
public fun <T : Parcelable> Bundle?.getParcelableSafe(key: String): T? {
	return this?.getParcelable<Parcelable>(key) as? T
}
