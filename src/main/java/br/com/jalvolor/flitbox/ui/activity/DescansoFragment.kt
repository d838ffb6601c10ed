/*
 * Shows a full-screen rest dialog that the user can close only with its close button, or that
 * closes itself when the fragment pauses. Every dismissal passes through onDismiss, which posts an
 * EventSleep on the default EventBus; DescansoTimer listens for that event to end the rest state
 * and start counting again. On creation the view hides the system bars and calls keepActiveScreen
 * on the host activity.
 */
package br.com.jalvolor.flitbox.ui.activity

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import br.com.jalvolor.flit.core.context.ScopedAppDialogFragment
import br.com.jalvolor.flit.core.extension.keepActiveScreen
import br.com.jalvolor.flitbox.R
import br.com.jalvolor.flitbox.event.EventSleep
import com.google.android.material.button.MaterialButton
import org.greenrobot.eventbus.EventBus

class DescansoFragment : ScopedAppDialogFragment() {

    companion object {
        @JvmField
        val TAG: String = DescansoFragment::class.java.simpleName
        @JvmStatic
        fun newInstance(fragmentManager: FragmentManager): DescansoFragment {
            // Shows the dialog immediately after creating it. Because isCancelable is false, back
            // presses and outside touches are ignored. show commits a fragment transaction, so
            // callers check isStateSaved first, as DescansoTimer does.
            return DescansoFragment().apply {
                showsDialog = true
                isCancelable = false
                show(fragmentManager, TAG)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME with the app theme drops the dialog frame so the layout can fill the
        // window.
        setStyle(STYLE_NO_FRAME, R.style.FlitAppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_descanso, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<MaterialButton>(R.id.fragment_sleep_fechar_button).setOnClickListener {
            dismiss()
        }

        // Adds the trailing ic_next icon only on Lollipop and later; older devices show the button
        // without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requireView().findViewById<MaterialButton>(R.id.fragment_sleep_fechar_button).setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, R.drawable.ic_next, 0
            )
        }

        hideSystemUI()

        requireActivity().keepActiveScreen()
    }

    private fun hideSystemUI() {
        try {
            // Sticky immersive mode hides the status and navigation bars, and a swipe shows them
            // only briefly. Any exception is ignored, so the dialog still shows with the bars
            // visible.
            dialog?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    // Hide the nav bar and status bar
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        } catch (e: Exception) { }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Posted before the superclass call. Both the button and onPause end up here, so every
        // close notifies the timer.
        EventBus.getDefault().post(EventSleep())
        super.onDismiss(dialog)
    }

    override fun onPause() {
        // Leaving the screen closes the rest dialog, so the rest state never survives a pause.
        super.onPause()
        dismiss()
    }

}
