/*
 * start drives a loop. proxima waits for the Intent the current activity launches, each target is
 * built fresh from that Intent, and mostrar reports only the last one. textos walks the view tree
 * recursively to collect what is visible. Native graphics mode lets drawing into the bitmap
 * produce real pixels.
 */
package br.com.jalvolor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: what Android does when the launcher icon is touched, hosted by Robolectric. It builds
 * AppInit from the manifest, launches the launcher activity, follows each activity it starts and
 * prints the screen left showing with its visible texts (and a PNG in target/start/).
 *
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dflit.backend.dir=...]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if the manifest declares no launcher activity.
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        // Setting the class name makes the Intent explicit, so component is set for the
        // Class.forName below.
        var intent: Intent? = launch.setClassName(info.packageName, info.name)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val classe = Class.forName(intent.component!!.className) as Class<Activity>
            println("Tela: ${classe.simpleName}")
            // setup drives the activity through create, start, resume and visible. Earlier
            // activities are left as they are.
            activity = Robolectric.buildActivity(classe, intent).setup().get()
            intent = proxima(activity)
        }
        activity?.let { mostrar(it) }
    }

    // Roda a fila principal ate a tela abrir outra (ou aquietar por alguns segundos)
    private fun proxima(activity: Activity): Intent? {
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        var quieto = 0
        // At most 600 rounds of 50 ms, about 30 s in all.
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            (shadowOf(activity).nextStartedActivity ?: app.nextStartedActivity)?.let { return it }
            // A finishing activity resets the count, so the loop keeps waiting while a screen
            // closes. Otherwise 101 quiet rounds (about 5 s) end the walk.
            if (activity.isFinishing) quieto = 0 else quieto++
            if (quieto > 100) return null
            Thread.sleep(50)
        }
        return null
    }

    private fun mostrar(activity: Activity) {
        println("Tela exibida: ${activity.javaClass.simpleName}")
        textos(activity.window.decorView).forEach { println("  $it") }
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filterIsInstance<DialogFragment>()?.filter { it.dialog?.isShowing == true }
            ?.forEach { dialogo ->
                println("Diálogo: ${dialogo.javaClass.simpleName}")
                dialogo.dialog?.window?.decorView?.let { v -> textos(v).forEach { println("  $it") } }
            }
        try {
            val raiz = activity.window.decorView
            // Width and height are raised to at least 1, because createBitmap rejects zero sizes
            // before the window is laid out.
            val bitmap = Bitmap.createBitmap(raiz.width.coerceAtLeast(1), raiz.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            raiz.draw(Canvas(bitmap))
            val png = File("target/start/${activity.javaClass.simpleName}.png").apply { parentFile?.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Imagem: ${png.absolutePath}")
        } catch (e: Throwable) {
            println("Sem imagem: $e")
        }
    }

    private fun textos(view: View): List<String> = when {
        // isShown is false when the view or any ancestor is hidden, so the whole subtree is
        // skipped.
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(
            view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.toString()?.takeIf { it.isNotBlank() }
        )
        view is ViewGroup -> (0 until view.childCount).flatMap { textos(view.getChildAt(it)) }
        else -> emptyList()
    }
}
