/*
 * Shows app-wide alert dialogs for continuation, yes/no confirmation and plain information. Each
 * public function returns null and shows nothing when the context is null. Otherwise it resolves
 * string resources, lets the private build extension set the title, message and cancelability,
 * adds buttons, and returns the shown dialog. Only dialogContinuation turns cancel off after
 * build, so the user must pick a button.
 */
package br.com.jalvolor.flit.core.utils

import android.content.Context

import androidx.appcompat.app.AlertDialog

import br.com.jalvolor.flit.core.R

fun dialogContinuation(
    context: Context?,
    message: String,
    title: Int = R.string.confirmacao_dialog_title,
    positiveButtonTitle: Int = R.string.continueButtonTitle,
    negativeButtonTitle: Int = R.string.cancelButtonTitle,
    onPositive: () -> Unit = {},
    onNegative: () -> Unit = {},
): AlertDialog? =
    context?.let {
        val titleString = it.getString(title)
        AlertDialog.Builder(it)
            .build(it, titleString, message)
            .apply {
                // This must come after build, which sets cancelable to true; in the other order
                // the dialog could be cancelled.
                setCancelable(false)
                setPositiveButton(positiveButtonTitle) { dialog, _ ->
                    dialog.dismiss()
                    onPositive()
                }
                setNegativeButton(negativeButtonTitle) { dialog, _ ->
                    dialog.dismiss()
                    onNegative()
                }
            }
            .show()
    }

/**
 * Takes the message as a resource id and stays cancelable, so closing it with back or an outside
 * touch runs neither callback.
 */
fun dialogConfirmation(
    context: Context?,
    message: Int,
    title: Int = R.string.confirmacao_dialog_title,
    positiveButtonTitle: Int = R.string.positiveButtonTitle,
    negativeButtonTitle: Int = R.string.negativeButtonTitle,
    onPositive: () -> Unit = {},
    onNegative: () -> Unit = {},
): AlertDialog? =
    context?.let {
        val titleString = it.getString(title)
        val messageString = it.getString(message)
        AlertDialog.Builder(it)
            .build(
                it,
                titleString,
                messageString
            )
            .apply {
                setPositiveButton(positiveButtonTitle) { dialog, _ ->
                    dialog.dismiss()
                    onPositive()
                }
                setNegativeButton(negativeButtonTitle) { dialog, _ ->
                    dialog.dismiss()
                    onNegative()
                }
            }
            .show()
    }

fun dialogInformation(
    context: Context?,
    message: Int,
    title: Int = R.string.aviso_dialog_title,
    onOK: () -> Unit = {},
): AlertDialog? =
    context?.let {
        val titleString = it.getString(title)
        val messageString = it.getString(message)
        AlertDialog.Builder(it)
            .build(it, titleString, messageString)
            .apply {
                // Unlike the other dialogs, this does not call dismiss before running onOK.
                setPositiveButton(it.getString(R.string.ok)) { _, _ ->
                    onOK()
                }
            }
            .show()
    }

/**
 * This overload takes ready text instead of a resource id and otherwise matches the one above.
 */
fun dialogInformation(
    context: Context?,
    message: String,
    title: Int = R.string.aviso_dialog_title,
    onOK: () -> Unit = {},
): AlertDialog? =
    context?.let {
        val titleString = it.getString(title)
        AlertDialog.Builder(it)
            .build(it, titleString, message)
            .apply {
                setPositiveButton(it.getString(R.string.ok)) { _, _ ->
                    onOK()
                }
            }
            .show()
    }


/**
 * Returns the same builder for chaining and sets cancelable to true, so a caller that needs
 * otherwise must change it afterwards.
 */
private fun AlertDialog.Builder.build(
    context: Context,
    title: String,
    message: String
): AlertDialog.Builder {
    setTitle(title)
    setMessage(message)
    setCancelable(true)

    return this
}
