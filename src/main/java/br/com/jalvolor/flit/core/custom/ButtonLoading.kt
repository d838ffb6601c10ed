/*
 * A MaterialButton that, while suspend work runs, swaps its label for an indeterminate spinner and
 * then for a Lottie success animation. Both views are built once by the constructors, the success
 * animation taking its tint from the spinner. They are constrained to the button's bounds and
 * added to the button's parent on attach, so they sit over it only when that parent is a
 * ConstraintLayout. Callers run animationStart first, then animationSucess or stop; textOld
 * carries the label between those calls.
 */
package br.com.jalvolor.flit.core.custom

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import br.com.jalvolor.flit.core.R
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.delay

class ButtonLoading : MaterialButton {

    companion object {
        /**
         * Raises the inner views above the button in drawing order on API 21 and up.
         */
        private const val ELEVATION = 8.0f
        /**
         * Margins go to setMargins as raw pixels, not dp.
         */
        private const val INNER_VIEW_MARGIN_LEFT = 12
        private const val INNER_VIEW_MARGIN_TOP = 18
        private const val INNER_VIEW_MARGIN_RIGHT = 12
        private const val INNER_VIEW_MARGIN_BOTTOM = 18
        /**
         * Plays the success animation at half its normal speed.
         */
        private const val ANIMATION_SPEED = 0.5f
        /**
         * Template for the inner views; defineLayoutParams gives each view its own copy of it.
         * Height 0 is a match-constraint height, so the view stretches between its top and
         * bottom constraints, less the margins.
         */
        private val defaultLayoutParams =
            ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);

    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context, attrs
    ) {
        loadingView(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        loadingView(attrs)
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var animmationSuccess: LottieAnimationView
    /**
     * Holds the last non-empty label so stop can put it back.
     */
    private var textOld: String = ""

    /**
     * initProgress must run first, because initAnimationSuccess reads the spinner's tint list.
     */
    private fun loadingView(attrs: AttributeSet? = null) {
        initProgress(attrs)
        initAnimationSuccess()
    }

    private fun initAnimationSuccess() {
        // This guard and the one in initProgress mean each inner view is built only once per
        // button.
        if (this::animmationSuccess.isInitialized) {
            return
        }
        // Inflated with no root, so the layout root's own params are not applied; they are set
        // just below.
        animmationSuccess =
            View.inflate(context, R.layout.lottie_animation_sucess, null) as LottieAnimationView
        animmationSuccess.layoutParams = defaultLayoutParams
        animmationSuccess.speed = ANIMATION_SPEED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animmationSuccess.elevation = ELEVATION
        }
        animmationSuccess.visibility = View.INVISIBLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Tint the success animation with the progress bar color
            progressBar.indeterminateTintList?.let { colorProgress ->
                animmationSuccess.addValueCallback(
                    KeyPath("**"),
                    LottieProperty.COLOR_FILTER,
                ) { PorterDuffColorFilter(colorProgress.defaultColor, PorterDuff.Mode.SRC_ATOP) }
            }
        }
        // Replaces the shared template set above with this view's own constrained copy.
        defineLayoutParams(animmationSuccess)
    }

    private fun initProgress(attrs: AttributeSet?) {

        if (this::progressBar.isInitialized) {
            return
        }
        progressBar =
            ProgressBar(
                context, null, android.R.attr.progressBarStyle
            )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.elevation = ELEVATION
        }
        progressBar.isIndeterminate = true
        progressBar.visibility = View.INVISIBLE
        defineLayoutParams(progressBar)
        // With attributes present but no progressColor given, the spinner is tinted white.
        attrs?.let {
            context.obtainStyledAttributes(
                attrs, R.styleable.ButtonLoading
            ).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    progressBar.indeterminateTintList = ColorStateList.valueOf(
                        getColor(
                            R.styleable.ButtonLoading_progressColor,
                            Color.WHITE
                        )
                    )
                }
                // A TypedArray must be recycled after use.
                recycle()
            }
        }
    }

    private fun defineLayoutParams(view: View) {
        // A copy is needed because setting constraints on the companion template would change it
        // for every button.
        view.layoutParams = ConstraintLayout.LayoutParams(defaultLayoutParams)

        // Constrain the inner view to the bounds of this button
        view.layoutParams = (view.layoutParams as ConstraintLayout.LayoutParams).apply {
            // With no id the button's id is View.NO_ID, which equals ConstraintLayout's UNSET, so
            // no constraint takes effect.
            bottomToBottom = id
            endToEnd = id
            startToStart = id
            topToTop = id
            setMargins(
                INNER_VIEW_MARGIN_LEFT,
                INNER_VIEW_MARGIN_TOP,
                INNER_VIEW_MARGIN_RIGHT,
                INNER_VIEW_MARGIN_BOTTOM
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The inner views are placed in the parent layout, on top of the button
        try {
            (parent as ViewGroup).apply {
                addView(animmationSuccess)
                addView(progressBar)
            }
        } catch (e: Exception) {
            Log.e("ButtonLoading", "Message: ${e.message}", e)
        }
    }

    suspend fun animationStart() {
        isClickable = false
        // Params are rebuilt here so the constraints use the button's current id.
        defineLayoutParams(animmationSuccess)
        defineLayoutParams(progressBar)
        // If the text is already empty, as after a second start call, the saved label is kept
        // rather than overwritten with "".
        textOld = if (text.isNotEmpty()) text.toString() else textOld
        text = ""
        progressBar.visibility = View.VISIBLE
        // Suspends 200 ms before the caller's work continues.
        delay(200)
    }

    suspend fun animationSucess() {
        progressBar.visibility = View.INVISIBLE
        animmationSuccess.visibility = View.VISIBLE
        animmationSuccess.playAnimation()
        delay(250)
        // Clicks come back after 250 ms, but the label stays empty; only stop restores it.
        isClickable = true
    }

    suspend fun stop() {
        progressBar.visibility = View.INVISIBLE
        animmationSuccess.visibility = View.INVISIBLE
        animmationSuccess.cancelAnimation()
        delay(200)
        // Restores the label 200 ms after the inner views are hidden.
        text = textOld
        isClickable = true
    }
}
