/*
 * Contract for a camera screen: suspending prepare and take, plus resume, pause and isTakePicture.
 */
package br.com.jalvolor.flitbox.model

interface CameraFragmentInteface {

    suspend fun prepare()
    fun resume()
    fun pause()
    fun isTakePicture():Boolean
    suspend fun take():ByteArray

}
