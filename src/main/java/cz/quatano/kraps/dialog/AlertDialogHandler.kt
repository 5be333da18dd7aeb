/*
 * Shows one Android AlertDialog at a time, built from a DialogData, with the title, body and
 * button labels resolved against the given Context. showDialog first closes any dialog still held
 * in aDialog, then creates and shows the new one and keeps it so that dismiss can close it later.
 * Each button click dismisses the dialog before it runs its listener.
 */
package cz.quatano.kraps.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.support.annotation.StyleRes
import android.util.Log
import cz.quatano.kraps.dialog.data.DialogData

open class AlertDialogHandler(@StyleRes private val themeResId: Int? = null) : IDialogHandler {

    private var aDialog: AlertDialog? = null

    override fun show(dialogData: DialogData, context: Context) {
        buildAndShowDialog(dialogData, context)
    }

    override fun dismiss() {
        try {
            aDialog?.dismiss()
        } catch (e: Exception) {
            // Prevent crash
        }
        // Cleared even when dismiss threw, so the next show starts with no dialog held.
        aDialog = null
    }

    /**
     * Open so a subclass can supply its own builder; the theme is applied only when themeResId was
     * given.
     */
    open fun getAlertDialogBuilder(context: Context): AlertDialog.Builder {
        return if (themeResId == null) {
            AlertDialog.Builder(context)
        } else {
            AlertDialog.Builder(context, themeResId)
        }
    }

    private fun buildAndShowDialog(dialogData: DialogData, context: Context) {
        val alertDialogBuilder = getAlertDialogBuilder(context)
        alertDialogBuilder.setTitle(dialogData.titleId.resolveText(context))
        val text = dialogData.bodyTextId.resolveText(context)
        val finalText = if (dialogData.bodyTextArgs == null) {
            text
        } else {
            // All arguments are joined into one string and passed as a single format argument, so
            // a body of "Grant %s" with args Camera and Storage becomes "Grant Camera, Storage".
            String.format(text, dialogData.argsToString(context))
        }
        alertDialogBuilder.setMessage(finalText)

        dialogData.positiveButtonData?.also { positiveButtonData ->
            alertDialogBuilder.setPositiveButton(
                positiveButtonData.title.resolveText(context),
                { _, _ ->
                    dismiss()
                    // The dialog is dismissed first, so a listener that shows another dialog
                    // through this handler does not have that dialog closed.
                    positiveButtonData.onClickListener()
                })
        }

        dialogData.negativeButtonData?.also { negativeButtonData ->
            alertDialogBuilder.setNegativeButton(
                negativeButtonData.title.resolveText(context),
                { _, _ ->
                    dismiss()
                    negativeButtonData.onClickListener()
                })
        }

        // Back presses and outside touches do not close the dialog, so it closes only through a
        // button or dismiss.
        alertDialogBuilder.setCancelable(false)

        showDialog(alertDialogBuilder)
    }

    private fun showDialog(dialogBuilder: AlertDialog.Builder) {
        try {
            dismiss()
            this.aDialog = dialogBuilder.create()
            this.aDialog?.show()
        } catch (e: Exception) {
            Log.e("Can not show dialog. E:", e.message)
        }
    }
}
