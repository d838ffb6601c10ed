package br.com.jalvolor.flitbox.ui.activity

import android.os.Build
import android.view.Gravity
import androidx.appcompat.content.res.AppCompatResources
import androidx.cardview.widget.CardView
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import br.com.jalvolor.flit.core.context.UsuarioContext
import br.com.jalvolor.flit.core.storage.marcacao.MarcacoesServiceStorageManager
import br.com.jalvolor.flitbox.R
import com.minibugdev.drawablebadge.DrawableBadge

/**
 * Configures the camera fragment, upload badge and marcacoes manager on MainActivity; initCamera
 * runs last, once cameraFragment is assigned.
 */
internal class MainActivityOnCreate3(val mainActivity: MainActivity) {

    suspend operator fun invoke() {
        val usuarioContext = UsuarioContext.getInstance()

        // Only companies with fotografar enabled get a real camera; the account's facial
        // recognition flag is passed to it.
        mainActivity.cameraFragment = if (usuarioContext.empresa.fotografar) {
            CameraKitKatFragment.newInstance(usuarioContext.conta.reconhecimentoFacial)
        } else {
            // Elevation exists only from API 21, so older devices keep the card as is; this drops
            // the shadow around an empty camera slot.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val cameraCardView = mainActivity.findViewById<CardView>(R.id.camera_cardview)
                cameraCardView.elevation = 0.0f
            }

            EmptyCameraFragment.newInstance()
        }

        // Commits even after state is saved instead of throwing, so this replacement can be lost
        // if the activity is restored.
        mainActivity.supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.camera_frame,
                mainActivity.cameraFragment as Fragment,
                "camera_fragment"
            )
            .commitAllowingStateLoss()

        mainActivity.listeners()

        // The !! throws if the upload icon cannot be loaded; badge counts above 99 are capped by
        // maximumCounter.
        mainActivity.uploadBadged =
            DrawableBadge.Builder(mainActivity)
                .bitmap(
                    AppCompatResources.getDrawable(
                        mainActivity,
                        R.drawable.ic_cloud_upload_24dp
                    )!!.toBitmap()
                )
                .badgeColor(R.color.colorPrimary)
                .badgeSize(R.dimen.badge_size)
                .badgeGravity(Gravity.BOTTOM or Gravity.END)
                .textColor(R.color.colorWhite)
                .showBorder(true)
                .badgeBorderColor(R.color.colorWhite)
                .badgeBorderSize(R.dimen.badge_border_size)
                .maximumCounter(99)
                .build()

        // The pending count shows as a badge on the offline marcacoes icon, hidden at zero.
        mainActivity.marcacoesManager = MarcacoesServiceStorageManager(mainActivity, mainActivity, MarcacoesCountListener(this))

        mainActivity.initCamera()
    }
}
