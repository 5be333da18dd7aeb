package cz.quatano.kraps.dialog

import android.content.Context
import cz.quatano.kraps.dialog.data.DialogData

/**
 * AlertDialogHandler's dismiss does nothing when no dialog is shown.
 */
interface IDialogHandler {
    /**
     * Show a dialog.
     *
     * @param dialogData Dialog data to show and context to be able to translate text which isn't translated yet.
     */
    fun show(dialogData: DialogData, context: Context)

    /**
     * Dismiss currently displayed dialog.
     */
    fun dismiss()
}
