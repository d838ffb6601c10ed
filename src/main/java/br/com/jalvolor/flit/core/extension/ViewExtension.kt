/*
 * Small View, EditText, Drawable and Window helpers: input validation, fade show/hide, text
 * replacement through a string resource, JPEG encoding, constraint bias and gravity changes,
 * text-length and keyboard visibility listeners, and animated background and status bar colors.
 * Each function acts on its receiver alone and shares no state with the others.
 */
package br.com.jalvolor.flit.core.extension

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import br.com.jalvolor.flit.core.R

import java.io.ByteArrayOutputStream

/**
 * Returns true when the trimmed text is non-empty; otherwise it shows message as the field error
 * and moves focus there.
 */
fun TextView.validIsNotEmpty(message: String) = (text.trim().isNotEmpty())
    .also {
        if (!it) {
            error = message
            requestFocus()
        }
    }

fun View.setVisibleWithTransation() {
    if (visibility == View.VISIBLE) {
        return
    }

    // Cancelling any running fade first matters because an end action only runs when its animation
    // finishes normally. The opposite fade's state change is dropped rather than applied after
    // this one.
    animation?.cancel()
    animate().cancel()

    animate()
        .alpha(1f)
        .setInterpolator(AccelerateDecelerateInterpolator())
        .setDuration(300)
        .setStartDelay(0)
        .withEndAction {
            // Visibility is switched only once alpha has reached 1.
            visibility = View.VISIBLE
            invalidate()
        }
}

fun View.setInvisibleWithTransation() {
    if (visibility == View.GONE) {
        return
    }


    animation?.cancel()
    animate().cancel()

    animate()
        .alpha(0f)
        .setInterpolator(AccelerateDecelerateInterpolator())
        .setDuration(300)
        .setStartDelay(0)
        .withEndAction {
            visibility = View.GONE
            invalidate()
        }
}

fun EditText.plusText(message: String) {
    // The combined old text plus message goes in as the argument of R.string.blank.
    setText(context.getString(R.string.blank, text.toString() + message), TextView.BufferType.EDITABLE)
}

fun EditText.changeText(message: String) {
    setText(context.getString(R.string.blank, message), TextView.BufferType.EDITABLE)
}

fun EditText.clearText() {
    setText(context.getString(R.string.blank, ""), TextView.BufferType.EDITABLE)
}

/**
 * Only works for a BitmapDrawable; any other drawable throws ClassCastException. The image is
 * encoded as JPEG at quality 100.
 */
fun Drawable.toByteArray() = (this as BitmapDrawable).bitmap
    .run {
        val arrayOutputStream = ByteArrayOutputStream()
        compress(Bitmap.CompressFormat.JPEG, 100, arrayOutputStream)
        arrayOutputStream.toByteArray()
    }

fun ViewGroup.setHorizontalBias(bias: Float) {
    val constraintSet = ConstraintSet()
    // The parent must be a ConstraintLayout, or the cast throws. Clone copies the current
    // constraints so that only this view's bias changes when they are reapplied.
    constraintSet.clone(parent as ConstraintLayout)
    constraintSet.setHorizontalBias(id, bias)
    constraintSet.applyTo(parent as ConstraintLayout)
}

fun TextView.setHorizontalBias(bias: Float) {
    val constraintSet = ConstraintSet()
    constraintSet.clone(parent as ConstraintLayout)
    constraintSet.setHorizontalBias(id, bias)
    constraintSet.applyTo(parent as ConstraintLayout)
}

/**
 * With a LinearLayout parent this sets the view's own layout gravity on a copied params object.
 * Otherwise, if the view is itself a LinearLayout, it sets its children's gravity; any other case
 * is ignored.
 */
fun View.changeGravity(gravity: FlitGravity) {
    when {
        parent is LinearLayout -> {
            val newParams = LinearLayout.LayoutParams(layoutParams)
            newParams.gravity = gravity.value
            layoutParams = newParams
        }
        this is LinearLayout -> this.gravity = gravity.value
    }
}


fun EditText.setOnTextChange(onChange: (textCount: Int) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Reports the full text length after the change, not the count argument.
            onChange(this@setOnTextChange.text.length)
        }
    })
}

fun View.animateBackgroundColorChange(color: Int) {
    // A background that isn't a plain color is treated as starting from white.
    val colorFrom = (background as? ColorDrawable) ?: ColorDrawable(Color.WHITE)

    // The animator sets the "backgroundColor" property through setBackgroundColor, with
    // ArgbEvaluator blending the channels.
    val colorAnimation =  ObjectAnimator.ofObject(
        this,
        "backgroundColor",
        ArgbEvaluator(),
        colorFrom.color,
        color
    )
    colorAnimation.duration = 1000 // milliseconds
    colorAnimation.start()
}


fun Window.animateBackgroundColorChange(color: Int) {
    // statusBarColor exists only from API 21, so on older devices nothing happens.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val colorFrom = statusBarColor
        val colorAnimation = ObjectAnimator.ofObject(
            this,
            "statusBarColor",
            ArgbEvaluator(),
            colorFrom,
            color
        )
        colorAnimation.duration = 1000 // milliseconds
        colorAnimation.start()
    }
}


fun View.keyBoardListeners(onVisible: () -> Unit, onInvisible: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        // Runs on every layout pass, so one of the two callbacks fires each time, not only when
        // the keyboard state changes.
        override fun onGlobalLayout() {
            val r = Rect()
            getWindowVisibleDisplayFrame(r)
            val screenHeight = rootView.height

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            val keypadHeight = screenHeight - r.bottom

            // With a 2000 px root and r.bottom at 1400, the 600 px gap exceeds 300, so the
            // keyboard counts as visible.
            if (keypadHeight > screenHeight * 0.15) {
                onVisible()
            } else {
                onInvisible()
            }
        }
    })
}
