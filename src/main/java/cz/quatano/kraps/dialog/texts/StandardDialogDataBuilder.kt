package cz.quatano.kraps.dialog.texts

import cz.quatano.kraps.Permission
import cz.quatano.kraps.R
import cz.quatano.kraps.dialog.data.ButtonData
import cz.quatano.kraps.dialog.data.DialogData
import cz.quatano.kraps.dialog.data.StringResolver

open class StandardDialogDataBuilder : IStandardDialogDataBuilder {

    /**
     * Build rationalized dialog data for positive click.
     *
     * @param reason Reason why is the permission actually needed.
     */
    override fun buildRationalizedDialogData(
            reason: String,
            customTitle: String?,
            onPositiveClickCallback: () -> Unit) : DialogData {
        return rationalizedDialog(StringResolver(reason),
                if (customTitle == null) null else StringResolver(customTitle), onPositiveClickCallback)
    }

    /**
     * Build rationalized dialog data for positive click.
     *
     * @param reasonId Reason why is the permission actually needed.
     */
    override fun buildRationalizedDialogData(
            reasonId: Int,
            customTitleId: Int?,
            onPositiveClickCallback: () -> Unit) : DialogData {
        return rationalizedDialog(StringResolver(reasonId),
                if (customTitleId == null) null else StringResolver(customTitleId), onPositiveClickCallback)
    }

    /**
     * The reason becomes the body with no format args, so it is shown literally. The title
     * defaults to R.string.permission_dialog_title, and the only button is OK.
     */
    private fun rationalizedDialog(
            reasonStringResolver: StringResolver,
            customTitleStringReslolver: StringResolver?,
            onPositiveClickCallback: () -> Unit) : DialogData {
        return DialogData(
                customTitleStringReslolver ?: StringResolver(R.string.permission_dialog_title),
                reasonStringResolver,
                ButtonData(
                        StringResolver(android.R.string.ok),
                        onPositiveClickCallback),
                null)
    }

    /**
     * Return confused dialog data with a settings button for positive click and a no button for negative click.
     *
     */
    override fun buildConfusedDialogData(
            forPermission: String,
            onPositiveClickCallback: () -> Unit,
            onNegativeClickCallback: () -> Unit) : DialogData {
        return confusedDialog(StringResolver(forPermission), onPositiveClickCallback, onNegativeClickCallback)
    }

    /**
     * Return confused dialog data with a settings button for positive click and a no button for negative click.
     *
     */
    override fun buildConfusedDialogData(forPermission: Permission, onPositiveClick: () -> Unit, onNegativeClick: () -> Unit) =
            confusedDialog(StringResolver(forPermission.name), onPositiveClick, onNegativeClick)

    override fun buildConfusedDialogData(forPermission: Array<Permission>, onPositiveClick: () -> Unit, onNegativeClick: () -> Unit): DialogData {
        // joinToString uses ", " by default. For example, permissions CAMERA and SMS give "CAMERA,
        // SMS".
        return confusedDialog(StringResolver(forPermission.joinToString { it.name }), onPositiveClick, onNegativeClick)
    }

    /**
     * R.string.permission_confused is formatted with exactly one argument, which is the permission
     * text. The positive button is labelled settings and the negative button no.
     */
    private fun confusedDialog(forPermission: StringResolver, onPositiveClick: () -> Unit, onNegativeClick: () -> Unit): DialogData {
        return DialogData(StringResolver(R.string.permission_dialog_title),
                StringResolver(R.string.permission_confused),
                ButtonData(StringResolver(R.string.permission_dialog_button_settings), onPositiveClick),
                ButtonData(StringResolver(R.string.permission_dialog_no), onNegativeClick)).apply{
            // This is set through apply because bodyTextArgs is not a constructor parameter.
            bodyTextArgs = arrayOf(forPermission)
        }
    }
}
