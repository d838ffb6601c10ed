/*
 * Abstract base joining ScopedAppFragment with the camera contract; subclasses implement the
 * contract's members.
 */
package br.com.jalvolor.flitbox.model

import br.com.jalvolor.flit.core.context.ScopedAppFragment

abstract class ScopedFragmentCamera(): ScopedAppFragment(), CameraFragmentInteface
