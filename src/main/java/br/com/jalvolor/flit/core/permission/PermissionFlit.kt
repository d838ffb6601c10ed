/*
 * Suspends until Dexter has checked a set of permissions, then resumes with true only when all of
 * them were granted. If any is denied, a dialog with the given title and message is also shown.
 */
package br.com.jalvolor.flit.core.permission

import android.app.Activity
import androidx.annotation.StringRes
import br.com.jalvolor.flit.core.R
import com.karumi.dexter.Dexter
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener
import com.karumi.dexter.listener.multi.DialogOnAnyDeniedMultiplePermissionsListener
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend fun Activity.permissionCheck(@StringRes deniedTitle: Int, @StringRes deniedMessage: Int, permissions: Array<String>) = suspendCancellableCoroutine<Boolean> { continuation ->

    val compositeMultiplePermissionsListener = CompositeMultiplePermissionsListener(
        DialogOnAnyDeniedMultiplePermissionsListener.Builder.
            withContext(this).
            withTitle(getString(deniedTitle)).
            withMessage(getString(deniedMessage)).
            withButtonText(android.R.string.ok).
            withIcon(R.drawable.fliticon).
            build(),
        PermissionListener {
            // The composite passes the same report to both listeners, so the dialog and this
            // result come from one check.
            it.areAllPermissionsGranted().run(continuation::resume)
        }
    )
    Dexter.withActivity(this).withPermissions(permissions.toList()).withListener(
        compositeMultiplePermissionsListener
    ).check()
}
