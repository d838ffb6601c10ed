@file:JvmName("RecordAudioFlitKt")

package br.com.jalvolor.flit.core.storage.audio

import android.Manifest
import android.app.Activity
import br.com.jalvolor.flit.core.R
import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener
import com.karumi.dexter.listener.multi.DialogOnAnyDeniedMultiplePermissionsListener
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until Dexter reports the RECORD_AUDIO check and resumes with whether every requested
 * permission was granted.
 */
internal suspend fun possuiPermissao(activity: Activity) = suspendCancellableCoroutine<Boolean> {
    val dialogListener = DialogOnAnyDeniedMultiplePermissionsListener.Builder
            .withContext(activity)
            .withTitle("Sem permissão")
            .withMessage("Sem acesso para iniciar a gravação do aúdio.")
            .withButtonText(R.string.ok)
            .withIcon(R.drawable.fliticon)
            .build()
    val permissionListener = PermissionListener { report ->
        it.resume(report.areAllPermissionsGranted())
    }
    // The composite shows the denial dialog and also resumes the coroutine, so a denial yields
    // false.
    val listener = CompositeMultiplePermissionsListener(dialogListener, permissionListener)

    Dexter.withActivity(activity)
            .withPermissions(Manifest.permission.RECORD_AUDIO)
            .withListener(listener)
            .check()

}
