/*
 * Shows a live camera preview in a fragment and, on request, captures a snapshot, swaps the
 * preview for a still image of it and returns its bytes. take suspends on a one-shot
 * CameraListener through takeAwait, then on the main thread hides the CameraView and loads the
 * bytes into the image view with Glide; prepare reverses that swap so the preview shows again.
 * pause closes the camera and resume reopens it, with a Mutex keeping resume runs from
 * overlapping. The host Context must implement Listeners, which gets the identify button and
 * progress bar when facial recognition is switched on by the newInstance argument.
 */
package br.com.jalvolor.flitbox.ui.activity

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import br.com.jalvolor.flit.core.extension.bundleOf
import br.com.jalvolor.flit.core.extension.bundleTo
import br.com.jalvolor.flit.core.extension.resize
import br.com.jalvolor.flitbox.R
import br.com.jalvolor.flitbox.model.ScopedFragmentCamera
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Bundle key written by newInstance and read back in onCreateView, so both must use this same
 * constant.
 */
private const val RECONHECIMENTO_FACIAL = "reconhecimento_facial"

class CameraKitKatFragment : ScopedFragmentCamera() {

    private var listener: Listeners? = null

    interface Listeners {
        fun onFragmentCameraIdentificar(button: View, progress: View)
    }

    /**
     * Set in onCreateView, before onViewCreated reads it for the button's visibility and click
     * handling.
     */
    private var reconhecimentoFacial: Boolean = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        reconhecimentoFacial = arguments?.getBoolean(RECONHECIMENTO_FACIAL, false) ?: false
        return inflater.inflate(R.layout.fragment_camera_kitkat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<CameraView>(R.id.camera_kitkat_view)
                .apply {
                    // Binding to the view lifecycle lets the CameraView open and close along with
                    // the fragment's view.
                    setLifecycleOwner(viewLifecycleOwner)

                }
        view.findViewById<FloatingActionButton>(R.id.identificar_button).run {
            // INVISIBLE hides the button but keeps its layout space.
            visibility = if (reconhecimentoFacial) View.VISIBLE else View.INVISIBLE
        }
        view.findViewById<FloatingActionButton>(R.id.identificar_button)
                .setOnClickListener {
                    if (reconhecimentoFacial) {

                        listener?.run {
                            onFragmentCameraIdentificar(
                                    view.findViewById<FloatingActionButton>(R.id.identificar_button),
                                    view.findViewById<ProgressBar>(R.id.progress_view)
                            )
                        }
                    }
                }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Attaching to a host that does not implement Listeners fails at once with a
            // ClassCastException.
            listener = context as Listeners
        } catch (e: ClassCastException) {
            throw ClassCastException("$context not implmented listener")
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(reconhecimentoFacial: Boolean) = CameraKitKatFragment().apply {
            arguments = bundleOf(
                    RECONHECIMENTO_FACIAL bundleTo reconhecimentoFacial
            )
        }
    }

    /**
     * Lets only one resume coroutine run its close and open sequence at a time.
     */
    private val mutex = Mutex()

    override suspend fun take(): ByteArray {
        return withContext(Dispatchers.Main) {
            // Needs the fragment's view to exist; calling take after the view is destroyed throws
            // a NullPointerException.
            val foto = view!!.run {
                findViewById<CameraView>(R.id.camera_kitkat_view).takeAwait()
            }
            // Clearing the old bitmap first keeps the previous photo from showing while Glide
            // loads the new one.
            view!!.findViewById<AppCompatImageView>(R.id.camera_kitkat_foto).setImageBitmap(null)
            view!!.findViewById<AppCompatImageView>(R.id.camera_kitkat_foto).visibility = View.VISIBLE
            view!!.findViewById<CameraView>(R.id.camera_kitkat_view).visibility = View.GONE
            Glide.with(this@CameraKitKatFragment)
                    .load(foto)
                    .into(view!!.findViewById<AppCompatImageView>(R.id.camera_kitkat_foto))
            // Returns the same resized bytes that Glide displays.
            foto
        }
    }

    override fun pause() {
        Log.i(tag, "pause")
        // The view!! throws if the fragment's view is gone, so the safe call after it does not
        // cover that case.
        view!!.findViewById<CameraView>(R.id.camera_kitkat_view)?.close()
    }

    override fun resume() {
        launch {
            mutex.withLock {
                Log.i(tag, "resume")
                // Reopens the camera when it is not open and checks again afterwards
                view!!.findViewById<CameraView>(R.id.camera_kitkat_view)?.run {
                    if (!isOpened) {
                        // Each delay gives the camera time to settle: 100 ms before closing, 100
                        // ms before opening, and 500 ms before the next check.
                        delay(100)
                        close()
                        delay(100)
                        open()
                        delay(500)
                        resume()
                    }
                }
            }
        }
    }

    override fun onResume() {
        Log.i(tag, "onResume")
        super.onResume()
    }

    override fun onPause() {
        Log.i(tag, "onPause")
        super.onPause()
    }

    override suspend fun prepare() {
        withContext(Dispatchers.Main) {
            view!!.run {
                // Undoes take's swap so the live preview is visible before the next capture.
                findViewById<AppCompatImageView>(R.id.camera_kitkat_foto).visibility = View.GONE
                findViewById<CameraView>(R.id.camera_kitkat_view).visibility = View.VISIBLE
            }
        }
    }

    private suspend fun CameraView.takeAwait(): ByteArray = suspendCancellableCoroutine {
        // Removes listeners left by earlier captures, so that only this call's continuation
        // receives the next picture.
        clearCameraListeners()
        addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                // A cancelled caller gets no result.
                if (!it.isActive) return
                it.resume(result.data.resize())
            }
        })
        // The capture is taken from the preview, and its data arrives later through
        // onPictureTaken.
        takePictureSnapshot()
    }

    override fun isTakePicture(): Boolean {
        // Always reports true.
        return true
    }

}
