/*
 * Stands in as a camera fragment when there is no camera. It inflates the empty layout with its
 * message hidden. Prepare, pause and resume do nothing, and isTakePicture reports false. take
 * always throws, so callers must not call it.
 */
package br.com.jalvolor.flitbox.ui.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import br.com.jalvolor.flitbox.R
import br.com.jalvolor.flitbox.model.ScopedFragmentCamera

class EmptyCameraFragment: ScopedFragmentCamera() {

    companion object {
        @JvmStatic
        fun newInstance() = EmptyCameraFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_empty_camera, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Hides only the message label inside view_empty; the rest of the empty view stays
        // visible.
        requireView().findViewById<View>(R.id.view_empty).findViewById<TextView>(R.id.mensagem_label).apply {
            visibility = View.GONE
        }
    }

    override suspend fun prepare() {

    }

    override fun isTakePicture(): Boolean = false

    /**
     * The Nothing return type records that this call never returns normally.
     */
    override suspend fun take(): Nothing {
        throw RuntimeException()
    }

    override fun pause() {

    }

    override fun resume() {

    }
}
