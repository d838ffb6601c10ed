/*
 * Acts as a callback taking a count and, on the main dispatcher, sets the offline image to the
 * badge drawable for that count, hiding the image when the count is zero.
 */
package br.com.jalvolor.flitbox.ui.activity

import android.util.Log
import android.widget.ImageView

import br.com.jalvolor.flit.core.extension.goneOrVisible
import br.com.jalvolor.flitbox.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class MarcacoesCountListener(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(count: Int) {
        Log.e("marcacoesManager", "marcacoesManager: ${count}")

        activity.run {
            // Nothing is updated until uploadBadged is set; the !! below relies on it staying
            // non-null until the coroutine runs.
            if (uploadBadged != null) {
                launch(Dispatchers.Main) {
                    findViewById<ImageView>(R.id.marcacoes_offline_image).setImageDrawable(uploadBadged!!.get(count))

                    // For example, a count of 3 shows the image with badge 3, and a count of 0
                    // sets it to gone.
                    findViewById<ImageView>(R.id.marcacoes_offline_image).visibility =
                        (count == 0).goneOrVisible()
                }
            }
        }
    }
}
