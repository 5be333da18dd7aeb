package cz.quatano.kraps

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Callbacks arrive through WeakReference, so callers must keep the lambda reachable until the
 * result comes back, or it may be collected and the result dropped.
 */
interface IPermissionSolver {

    fun registerActivity(activity: Activity)

    fun clearReferences()

    /**
     * Asks user for [forPermission]. If [showConfusedDialogIfNecessary] is true and user can be in confused state,
     * a dialog described by [rationalizedType] may be shown. The result is passed to [callbackReference].
     */
    fun askForPermission(forPermission: Permission, rationalizedType: RationalizedType, callbackReference: WeakReference<(Boolean) -> Unit>, showConfusedDialogIfNecessary: Boolean = true)

    /**
     * Asks user for all [forPermissions]. If [showConfusedDialogIfNecessary] is true and user can be in confused state,
     * a dialog described by [reasonDialog] may be shown. The results are passed to [callbackReference].
     */
    fun askForMultiPermission(forPermissions: Array<Permission>, reasonDialog: RationalizedType , callbackReference: WeakReference<(Map<Permission, Boolean>) -> Unit>, showConfusedDialogIfNecessary: Boolean = true)

    /**
     * Use this method to solve if one permission is already granted.
     */
    fun isPermissionGranted(forPermission: Permission): Boolean

    /**
     * Dispatches result of a permission request.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}
