/*
 * Adapts Dexter's multi-permission listener to a single lambda that receives the checked report.
 */
package br.com.jalvolor.flit.core.permission

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

class PermissionListener(
    val onCheck: (MultiplePermissionsReport) -> Unit
) : MultiplePermissionsListener {

    /**
     * Does nothing, so this listener shows no rationale to the user.
     */
    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) =
        Unit

    override fun onPermissionsChecked(report: MultiplePermissionsReport) =
        onCheck(report)
}
