/*
 * Declares factories for permission dialog data. The rationale variants take a reason as text or
 * resource id, an optional custom title and only a positive callback. The confused variants take a
 * permission name, one Permission or an array, and both callbacks.
 */
package cz.quatano.kraps.dialog.texts

import android.support.annotation.StringRes
import cz.quatano.kraps.Permission
import cz.quatano.kraps.dialog.data.DialogData

interface IStandardDialogDataBuilder {
    fun buildRationalizedDialogData(reason: String,
                                    customTitle: String? = null,
                                    onPositiveClickCallback: () -> Unit): DialogData

    /**
     * A null title falls back to the standard permission dialog title in the implementation.
     */
    fun buildRationalizedDialogData(@StringRes reasonId: Int,
                                    @StringRes customTitleId: Int? = null,
                                    onPositiveClickCallback: () -> Unit): DialogData

    fun buildConfusedDialogData(forPermission: String, onPositiveClickCallback: () -> Unit, onNegativeClickCallback: () -> Unit): DialogData

    fun buildConfusedDialogData(forPermission: Array<Permission>, onPositiveClick: () -> Unit, onNegativeClick: () -> Unit): DialogData

    fun buildConfusedDialogData(forPermission: Permission, onPositiveClick: () -> Unit, onNegativeClick: () -> Unit): DialogData
}
