/*
 * Requests location, storage, camera and internet permissions through Dexter and suspends until
 * the check completes. A composite listener pairs a stock dialog, shown when any permission is
 * denied, with the private PermissionListener adapter, which resumes the coroutine with whether
 * every permission was granted. The adapter does nothing on rationale callbacks.
 */
package br.com.jalvolor.flitbox

import android.Manifest
import android.app.Activity

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener
import com.karumi.dexter.listener.multi.DialogOnAnyDeniedMultiplePermissionsListener
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The coroutine resumes only from onPermissionsChecked; a second resume on this continuation would
 * throw IllegalStateException.
 */
suspend fun permissionFlitBoxCheck(activity: Activity): Boolean = suspendCoroutine { continuation ->
    val dialogPermissionListener: MultiplePermissionsListener = DialogOnAnyDeniedMultiplePermissionsListener.Builder
        .withContext(activity)
        .withTitle("Permissão para marcação do ponto")
        .withMessage("Necessário que o app tenha todas as permissões para realizar a marcação do ponto.")
        .withButtonText(R.string.ok)
        .withIcon(R.drawable.fliticon)
        .build()

    // The composite forwards each callback to both listeners, so the denial dialog and the resume
    // come from the same report.
    val permissionListener = CompositeMultiplePermissionsListener(
        dialogPermissionListener,
        PermissionListener {
            continuation.resume(it.areAllPermissionsGranted())
        }
    )

    Dexter.withActivity(activity)
        .withPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.INTERNET
        )
        .withListener(
            permissionListener
        ).check()
}

private class PermissionListener(val onCheck: (MultiplePermissionsReport) -> Unit): MultiplePermissionsListener {
    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
        onCheck(report)
    }

    /**
     * Left empty, so the token is neither continued nor cancelled and no rationale is shown.
     */
    override fun onPermissionRationaleShouldBeShown(
        permissions: MutableList<PermissionRequest>?,
        token: PermissionToken?
    ) {
    }
}
