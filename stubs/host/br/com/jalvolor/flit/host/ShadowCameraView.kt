// Host stand-in (Robolectric shadow) for the camera behind CameraView, which opens no camera under
// Robolectric: open/close only mark the state, and a picture snapshot hands the view's listeners,
// on the main thread, the bytes of the image file named by the system property flit.camera.image.
package br.com.jalvolor.flit.host

import android.graphics.BitmapFactory
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.engine.CameraEngine
import com.otaliastudios.cameraview.size.Size
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowViewGroup
import org.robolectric.util.ReflectionHelpers

@Implements(value = CameraView::class, isInAndroidSdk = false)
class ShadowCameraView : ShadowViewGroup() {

    @RealObject
    private lateinit var cameraView: CameraView

    private var opened = false

    // The real one adds the view as an annotated observer, which lifecycle calls by reflection on the
    // original (unshadowed) open/close: observe here instead.
    @Implementation
    fun setLifecycleOwner(owner: LifecycleOwner?) {
        owner?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> open()
                Lifecycle.Event.ON_PAUSE -> close()
                else -> Unit
            }
        })
    }

    @Implementation
    fun open() {
        opened = true
    }

    @Implementation
    fun close() {
        opened = false
    }

    @Implementation
    fun isOpened(): Boolean = opened

    @Implementation
    fun takePictureSnapshot() {
        if (!opened) {
            Log.w("CameraView", "takePictureSnapshot: camera not open")
            return
        }
        val path = checkNotNull(System.getProperty(IMAGE_PROPERTY)) { "set the system property $IMAGE_PROPERTY" }
        val data = File(path).readBytes()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        val stub = ReflectionHelpers.callConstructor(PictureResult.Stub::class.java)
        stub.data = data
        stub.isSnapshot = true
        stub.format = PictureFormat.JPEG
        stub.facing = cameraView.facing
        stub.size = Size(bounds.outWidth, bounds.outHeight)
        // CameraView's own callbacks build the PictureResult and call the listeners on the main thread.
        ReflectionHelpers.getField<CameraEngine.Callback>(cameraView, "mCameraCallbacks").dispatchOnPictureTaken(stub)
    }

    companion object {
        const val IMAGE_PROPERTY = "flit.camera.image"
    }
}
