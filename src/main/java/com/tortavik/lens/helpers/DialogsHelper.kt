package com.tortavik.lens.helpers

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.tortavik.lens.R

object DialogsHelper {
    /** Asks to confirm; any way out other than confirming (cancel, back, a tap outside) runs [cancelCallbackAction]. */
    fun askConfirm(
        context: Context,
        title: String,
        message: String,
        confirmCallbackAction: () -> Unit,
        cancelCallbackAction: () -> Unit
    ) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.tortavik_lens_confirm) { _, _ -> confirmCallbackAction() }
            .setNegativeButton(R.string.tortavik_lens_cancel) { _, _ -> cancelCallbackAction() }
            .setOnCancelListener { cancelCallbackAction() }
            .show()
    }

    /** A two-button message; [onDismiss] runs whenever it goes away, after a button's action too. */
    fun showInfo(
        context: Context,
        title: String,
        message: String,
        positiveLabel: String,
        action: () -> Unit,
        negativeLabel: String,
        negativeAction: () -> Unit,
        onDismiss: () -> Unit
    ): AlertDialog? =
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveLabel) { _, _ -> action() }
            .setNegativeButton(negativeLabel) { _, _ -> negativeAction() }
            .setOnDismissListener { onDismiss() }
            .show()

    /** A message with one OK button that runs [action]; it goes away only through OK. */
    fun showAlert(context: Context, title: String, message: String, action: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> action() }
            .show()
    }
}
