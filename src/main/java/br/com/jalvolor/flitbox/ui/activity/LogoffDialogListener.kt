/*
 * Shared dialog click listener whose onClick does nothing for any button.
 */
package br.com.jalvolor.flitbox.ui.activity

import android.content.DialogInterface

object LogoffDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
