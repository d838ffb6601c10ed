package br.com.jalvolor.flit.core.storage.audio

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

internal class PermissionListener(
    val onCheck: (report: MultiplePermissionsReport) -> Unit
) : MultiplePermissionsListener {
    /**
     * Passes every report, granted or denied, to onCheck.
     */
    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
        onCheck(report)
    }

    /**
     * Left empty: no rationale is shown and the token is neither continued nor cancelled.
     */
    override fun onPermissionRationaleShouldBeShown(
        permissions: List<PermissionRequest>,
        token: PermissionToken,
    ) {
    }
}
