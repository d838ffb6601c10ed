// Stand-in for Toasty (es.dmoral.toasty, not served by the registry): a plain Android Toast with the
// given text.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object Toasty {

    @JvmStatic
    fun info(context: Context, @StringRes message: Int, duration: Int): Toast = Toast.makeText(context, message, duration)

    @JvmStatic
    fun info(context: Context, message: CharSequence, duration: Int): Toast = Toast.makeText(context, message, duration)

    @JvmStatic
    fun error(context: Context, @StringRes message: Int, duration: Int): Toast = Toast.makeText(context, message, duration)

    @JvmStatic
    fun error(context: Context, message: CharSequence, duration: Int): Toast = Toast.makeText(context, message, duration)
}
