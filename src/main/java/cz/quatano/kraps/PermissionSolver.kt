/*
 * Drives Android runtime permission requests for one registered activity, for a single permission
 * or a set, and reports the outcome through weakly held callbacks. Each ask call first returns at
 * once for permissions that are already granted. It then reads the stored PermissionHistory state
 * and the system rationale hint to choose between a settings dialog for confused permissions, a
 * rationale dialog and a direct system request. A direct request stores one pending PermissionItem
 * in callBack and sets a flag bit in its request code when the user has been asked before;
 * onRequestPermissionsResult maps the system result onto that item, updates the history and
 * invokes the callback. Only one request is pending at a time, so a new ask replaces any other
 * pending item, and registerActivity must run before any ask.
 */
package cz.quatano.kraps

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityCompat.requestPermissions
import android.util.Log

import cz.quatano.kraps.data.PermissionHistory
import cz.quatano.kraps.data.PermissionState
import cz.quatano.kraps.dialog.AlertDialogHandler
import cz.quatano.kraps.dialog.IDialogHandler
import cz.quatano.kraps.dialog.data.DialogData
import cz.quatano.kraps.dialog.data.StringResolver
import cz.quatano.kraps.dialog.texts.IStandardDialogDataBuilder
import cz.quatano.kraps.dialog.texts.StandardDialogDataBuilder
import cz.quatano.kraps.item.PermissionItem

import java.lang.ref.WeakReference

/**
 * This solver handle Permission solving from start to end of it. All permissions flow through this
 * object.
 *
 * Details for workflow is described in [IPermissionSolver]
 *
 * @property dialogHandler Handler used for showing dialogs
 * @property history solved data provider about permission.
 * @property standardDialogDataBuilder builder of the rationalized and confused dialog data
 *
 * @constructor Create empty Permission solver object
 */
class PermissionSolver(
        private val dialogHandler: IDialogHandler = AlertDialogHandler(),
        private val history: PermissionHistory = PermissionHistory(),
        private var standardDialogDataBuilder: IStandardDialogDataBuilder = StandardDialogDataBuilder()
) : IPermissionSolver {

    /**
     * Shared by every PermissionSolver instance in the process, so request codes keep counting
     * across instances; RATIONALIZED_PERMISSION_REQUEST_FLAG is bit 14 (16384), ORed into the
     * request code of repeat requests.
     */
    companion object {
        /**
         * Flag for identification of permission problem solvation.
         */
        private const val RATIONALIZED_PERMISSION_REQUEST_FLAG = 1 shl 14
        /**
         * Incremented once per direct request and used as the low part of the request code, e.g.
         * the third request gives 3, or 3 or 16384 = 16387 when flagged.
         */
        private var counter = 0
        private var TAG = "KRAPS"
        /**
         * Positional format placeholder searched for in multi-permission rationale texts; when
         * present it is replaced with the list of permissions being asked.
         */
        private const val STRING_VARIABLE = "%1\$s"

    }

    /**
     * Weak reference to activity.
     */
    private lateinit var activityWeakRef: WeakReference<Activity>

    /**
     * Callback for permission. Only one callback is needed, because permissions flow is synchronous.
     */
    private var callBack: PermissionItem? = null
    /**
     * Set by clearReferences and only used in log lines; it stays 0 until the first
     * clearReferences call, so earlier deltas equal the full epoch time.
     */
    private var lastClearRefTimeStamp: Long = 0

    /**
     * Must run before any other call, since reading the lateinit field otherwise throws; the weak
     * reference lets the activity be collected, and a recreated activity should register again to
     * replace it.
     */
    override fun registerActivity(activity: Activity) {
        activityWeakRef = WeakReference(activity)
    }

    /**
     * Below Android M permissions are granted at install, so the answer is always true there; on M
     * and later the activity must still be alive, otherwise requireNotNull throws.
     */
    override fun isPermissionGranted(forPermission: Permission): Boolean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val activity = requireNotNull(activityWeakRef.get())
                forPermission.isGranted(activity)
            } else true

    override fun askForPermission(forPermission: Permission,
                                  rationalizedType: RationalizedType,
                                  callbackReference: WeakReference<((Boolean) -> Unit)>,
                                  showConfusedDialogIfNecessary: Boolean) {

        // Already granted permissions skip history and dialogs and answer true at once.
        if (isPermissionGranted(forPermission)) {
            callbackReference.get()?.invoke(true)
            return
        }
        // Only used in the duplicate-request log line below.
        val timeDelta = System.currentTimeMillis() - this@PermissionSolver.lastClearRefTimeStamp

        //if we are trying twice or more times to call permission request and we get onRequestPermissionsResult only once, does not make response - client has to try again to do the permission checks.
        val currentItem = this.callBack
        // A request for the same permission whose callback is still alive is already waiting for
        // its system result; returning here keeps that item, and the callback passed to this call
        // is not invoked.
        if (currentItem is PermissionItem.SinglePermissionItem
                && currentItem.permission == forPermission
                && currentItem.callbackReference.get() != null) {
            Log.d(TAG, "We are already waiting to this ($forPermission), " +
                    "id = ${currentItem.id} And callback is: ${currentItem.isCallbackNotNull()} / " +
                    "delta time = $timeDelta")
            return
        }
        // Any other pending item is dropped here, so its callback will not receive a later result.
        clearCallback()
        //The callback is fast replaced immediately.
        //When new Activity would be created, this could be lost
        val activity = requireNotNull(activityWeakRef.get())
        // State saved from earlier results; it decides between the confused, rationale and direct
        // branches.
        val lastState = history.getPermissionState(activity, forPermission)
        // True when the system suggests a rationale or the caller asked to show one whenever
        // possible.
        val rationalized = shouldShowRequestPermissionRationale(forPermission) || rationalizedType.showRationaleIfPossible
        Log.v(TAG, "Ask for permission: $forPermission, lastState = $lastState, rationalized = $rationalized")
        when {
            // Confused is checked first, so it wins even when a rationale would also apply; the
            // system prompt is never shown in this branch.
            lastState == PermissionState.CONFUSED -> {
                if (showConfusedDialogIfNecessary) {
                    dialogHandler.show(getConfusedIdDialog(forPermission, callbackReference), activity)
                } else {
                    // Without the confused dialog the caller simply gets a denial.
                    callbackReference.get()?.invoke(false)
                }
            }
            lastState == PermissionState.DENIED_ONCE || rationalized -> {
                // The when is an expression without else, so these three types must cover every
                // RationalizedType; only the no-dialog type yields no text.
                val requestedTextResolver: StringResolver? = when (rationalizedType) {
                    is RationalizedTypeStringDialog -> {
                        StringResolver(rationalizedType.rationalizedDialogText)
                    }
                    is RationalizedTypeIdDialog -> {
                        StringResolver(rationalizedType.rationalizedDialogResourceId)
                    }
                    is RationalizedTypeNoDialog -> {
                        null
                    }
                }
                // Null unless the caller supplied a custom title, in which case the dialog builder
                // receives a null title.
                val customTitleResolver: StringResolver? = when(rationalizedType){
                    is RationalizedTypeStringDialog -> { rationalizedType.customDialogTitletext?.let { StringResolver(it) }  }
                    is RationalizedTypeIdDialog  -> { rationalizedType.customDialogTitleId?.let { StringResolver(it) }  }
                    is RationalizedTypeNoDialog -> null
                }

                // With no text the rationale step is skipped and the system prompt is shown
                // straight away with wasRationalized false, so the flag bit then depends only on a
                // DENIED_ONCE history.
                if (requestedTextResolver != null) {
                    val customTitle = customTitleResolver?.resolveText(activity)
                    dialogHandler.show(getRationalizedDialog(forPermission, requestedTextResolver.resolveText(activity), customTitle, callbackReference), activity)
                } else {
                    getPermissionDirect(forPermission, callbackReference, false)
                }

            }
            else -> getPermissionDirect(forPermission, callbackReference, false)
        }
    }

    //multi variant
    override fun askForMultiPermission(forPermissions: Array<Permission>,
                                       reasonDialog: RationalizedType,
                                       callbackReference: WeakReference<((Map<Permission, Boolean>) -> Unit)>,
                                       showConfusedDialogIfNecessary: Boolean
    ) {
        //if all permissions are granted, we could call reponse without handle.
        val neededPermissions = forPermissions.filter { !isPermissionGranted(it) }.toTypedArray()
        // Every permission is already granted, so the callback gets true for all of them without a
        // request.
        if (neededPermissions.isEmpty()) {
            callbackReference.get()?.invoke(forPermissions.associateWith { true })
            return
        }

        val timeDelta = System.currentTimeMillis() - this@PermissionSolver.lastClearRefTimeStamp

        //if we are trying twice or more times to call multi permission request and we get onRequestPermissionsResult only once, does not make response - client has to try again to do the permission checks.
        val currentItem = this.callBack
        // contentEquals needs the same permissions in the same order; a reordered array counts as
        // a new request and replaces the pending one.
        if (currentItem is PermissionItem.MultiplePermissionItem
                && currentItem.forPermissions.contentEquals(forPermissions)
                && currentItem.callbackReference.get() != null) {
            Log.d(TAG, "We are already waiting to this (${currentItem.permDebugString()}), " +
                    "id = ${currentItem.id} And callback is: ${currentItem.isCallbackNotNull()} / " +
                    "delta time = $timeDelta")
            return
        }
        clearCallback()
        //The callback is fast replaced immediately.
        //When new Activity would be created, this could be lost
        val activity = requireNotNull(activityWeakRef.get())
        // States are read only for the permissions still missing, so granted ones never trigger
        // the confused or rationale branches.
        val lastStates = neededPermissions.map { history.getPermissionState(activity, it) }
        // One missing permission with a system rationale hint is enough to take the rationale
        // branch.
        val rationalized = neededPermissions.any { shouldShowRequestPermissionRationale(it) } || reasonDialog.showRationaleIfPossible
        Log.v(TAG, "Ask for permission: ${neededPermissions.toDebugText()}, lastState = $lastStates, rationalized = $rationalized")
        when {
            // Any confused permission routes the whole set to the settings dialog, even if other
            // missing permissions could still be asked directly.
            lastStates.any { it == PermissionState.CONFUSED } -> {
                if (showConfusedDialogIfNecessary) {
                    dialogHandler.show(getMultiConfusedIdDialog(forPermissions, neededPermissions, callbackReference), activity)
                } else {
                    // This denial maps every requested permission to false, including ones that
                    // were already granted.
                    callbackReference.get()?.invoke(forPermissions.associateWith { false })
                }

            }
            // Same rule as the single variant: any DENIED_ONCE or a rationale reason shows the
            // dialog when a text exists.
            lastStates.any { it == PermissionState.DENIED_ONCE } || rationalized -> {
                val requestedTextResolver: StringResolver? = when (reasonDialog) {
                    is RationalizedTypeStringDialog -> {
                        StringResolver(reasonDialog.rationalizedDialogText)
                    }
                    is RationalizedTypeIdDialog -> {
                        StringResolver(reasonDialog.rationalizedDialogResourceId)
                    }
                    is RationalizedTypeNoDialog -> {
                        null
                    }
                }
                val customTitleResolver: StringResolver? = when(reasonDialog){
                    is RationalizedTypeStringDialog -> { reasonDialog.customDialogTitletext?.let { StringResolver(it) }  }
                    is RationalizedTypeIdDialog  -> { reasonDialog.customDialogTitleId?.let { StringResolver(it) }  }
                    is RationalizedTypeNoDialog -> null
                }

                if (requestedTextResolver != null) {
                    // Both arrays are passed so the dialog names only the missing permissions
                    // while the final map still covers all requested ones.
                    dialogHandler.show(getMultiRationalizedDialog(forPermissions, neededPermissions, requestedTextResolver.resolveText(activity), customTitleResolver?.resolveText(activity), callbackReference), activity)
                } else {
                    // Direct request for the missing permissions only.
                    getMultiPermissionDirect(forPermissions, neededPermissions, callbackReference, false)
                }
            }
            else -> getMultiPermissionDirect(forPermissions, neededPermissions, callbackReference, false)
        }
    }

    /**
     * The builder receives the request as its accept action, so nothing reaches the system until
     * the user confirms; wasRationalized true makes a later denial go through the flagged branch
     * of solveActivityResponse.
     */
    private fun getRationalizedDialog(forPermission: Permission,
                                      reason: String,
                                      customTitle: String?,
                                      callbackReference: WeakReference<((Boolean) -> Unit)>
    ): DialogData {
        return standardDialogDataBuilder.buildRationalizedDialogData(reason, customTitle) {
            //tries only one time. If was previously once denied, shows dialog later with confusion message for deep denied scenario
            getPermissionDirect(forPermission, callbackReference, true)
        }
    }

    private fun getMultiRationalizedDialog(forPermissions: Array<Permission>,
                                           notSolvedPermissions: Array<Permission>,
                                           reason: String,
                                           customTitle: String?,
                                           callbackReference: WeakReference<((Map<Permission, Boolean>) -> Unit)>
    ): DialogData {
        //string variable can be changed with permission value :)
        val reasonText = when {
            // For example, with a reason containing the placeholder and two missing permissions A
            // and B, the placeholder is replaced by "A, B", built from each permission's toString;
            // texts without the placeholder are used as given.
            reason.contains(STRING_VARIABLE) -> String.format(reason, notSolvedPermissions.joinToString (
                transform = { "${it}" }
            ))
            else -> reason
        }

        // As in the single variant, accepting the dialog issues the flagged system request for the
        // missing permissions.
        return standardDialogDataBuilder.buildRationalizedDialogData(reasonText, customTitle) {
            getMultiPermissionDirect(forPermissions, notSolvedPermissions, callbackReference, true)
        }
    }

    /**
     * Both actions report false right away; the first also opens the app settings screen, so a
     * permission granted there is only seen by a later ask.
     */
    private fun getConfusedIdDialog(forPermission: Permission,
                                    callbackReference: WeakReference<((Boolean) -> Unit)>
    ): DialogData {
        return standardDialogDataBuilder.buildConfusedDialogData(forPermission, {
            callbackReference.get()?.invoke(false)
            openPermissionSettings()
        }, {
            callbackReference.get()?.invoke(false)
        })
    }

    /**
     * Unlike the denial without a dialog, this answer keeps already granted permissions true and
     * sets only the missing ones to false.
     */
    private fun getMultiConfusedIdDialog(forPermissions: Array<Permission>,
                                         notSolvedPermissions: Array<Permission>,
                                         callbackReference: WeakReference<((Map<Permission, Boolean>) -> Unit)>
    ): DialogData {
        return standardDialogDataBuilder.buildConfusedDialogData(forPermissions, {
            callbackReference.get()?.invoke(setMultipleRequestCallbackResponse(forPermissions, notSolvedPermissions, false))
            openPermissionSettings()
        }, {
            callbackReference.get()?.invoke(setMultipleRequestCallbackResponse(forPermissions, notSolvedPermissions, false))
        })
    }

    /**
     * Opens this app's details page in system settings, addressed by a package URI; requires a
     * live activity and throws otherwise.
     */
    private fun openPermissionSettings() {
        val activity = requireNotNull(activityWeakRef.get())
        val settingsIntent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.packageName, null))
        // Starts the settings screen in its own task.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(settingsIntent)
    }

    /**
     * History is read again at request time to decide the flag bit.
     */
    private fun getPermissionDirect(forPermission: Permission,
                                    callBackReference: WeakReference<((Boolean) -> Unit)>,
                                    wasRationalized: Boolean) {

        val activity = requireNotNull(activityWeakRef.get())

        val state = history.getPermissionState(activity, forPermission)
        // The flag bit marks a request made after an earlier denial or after a rationale dialog;
        // for example counter 5 gives request code 5, or 16389 with the flag.
        counter++
        val flag = if (state == PermissionState.DENIED_ONCE || wasRationalized) counter or RATIONALIZED_PERMISSION_REQUEST_FLAG else counter
        // The item is stored before the system call, so onRequestPermissionsResult can find it
        // when the result arrives.
        callBack = PermissionItem.SinglePermissionItem(forPermission, flag, callBackReference)
        // The system answer comes back through the activity; the host must pass it to
        // onRequestPermissionsResult, otherwise the callback is never invoked.
        requestPermissions(activity, arrayOf(forPermission.manifestString), flag)
    }

    private fun getMultiPermissionDirect(forPermissions: Array<Permission>,
                                         notSolvedPermissions: Array<Permission>,
                                         callBackReference: WeakReference<((Map<Permission, Boolean>) -> Unit)>,
                                         wasRationalized: Boolean) {
        val activity = requireNotNull(activityWeakRef.get())
        counter++
        val states = notSolvedPermissions.map { history.getPermissionState(activity, it) }
        // Any missing permission in DENIED_ONCE state flags the whole request.
        val flag = if (states.any { it == PermissionState.DENIED_ONCE } || wasRationalized) counter or RATIONALIZED_PERMISSION_REQUEST_FLAG else counter
        // The item keeps both arrays so the result can be reported for every requested permission.
        callBack = PermissionItem.MultiplePermissionItem(
                forPermissions,
                notSolvedPermissions,
                flag,
                callBackReference
        )
        // Only the missing permissions are sent to the system.
        requestPermissions(activity, notSolvedPermissions.map { it.manifestString }.toTypedArray(), flag)
    }

    /**
     * The result is routed to the stored item without comparing requestCode to its id; requestCode
     * only supplies the flag bit read in solveActivityResponse.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        // Empty arrays arrive when the system request is interrupted; the pending item is kept, so
        // the caller gets no answer for now.
        if (grantResults.isEmpty() || permissions.isEmpty()) {
            Log.v(TAG, "PermissionResult called but there is no solved permission.")
            return
        }

        val currentItem = this.callBack
        // A result with no pending item, for example after the item was cleared, is ignored.
        if (currentItem == null) {
            Log.w(TAG, "Permission result for permission: ${permissions[0]} with result = ${grantResults[0]} / but the callback for it does not exist")
            return
        }
        //pro prevenci nejak situace ze bude activity null(napr. process death tak budou "ztraceny" callbacky
        //zatim jsem si ale s tim neporadil a vraceli se zadne standardni vysledky, tim padem se teda nic neprovede
        val activity = activityWeakRef.get()
        // If the activity is gone, the pending item is kept and nothing is saved or reported.
        if (activity == null) {
            Log.w(TAG, "on request permission result is can not processed without right link to activity.")
            return
        }
        Log.v(TAG, "Solve permission callback.id = ${currentItem.id};" +
                " permission = ${currentItem.permDebugString()};" +
                " callback = ${currentItem.isCallbackNotNull()}")

        // When the caller's callback was collected, no history is saved and the item is only
        // cleared below.
        if(currentItem.isCallbackNotNull()){
            if (currentItem is PermissionItem.SinglePermissionItem){
                // The single item matches only the first returned permission; any other name
                // yields false without saving a state.
                val isGranted = if (currentItem.permission.manifestString == permissions[0]) solveActivityResponse(activity, currentItem.permission, requestCode, grantResults, 0) else false
                currentItem.callbackReference.get()?.invoke(isGranted)
            }
            else if (currentItem is PermissionItem.MultiplePermissionItem){
                val responses = mutableMapOf<Permission, Boolean>()
                for (permission in currentItem.notSolvedPermissions){
                    // Permissions are looked up by name, so the result arrays may be in any order;
                    // a name that is not found gives false and no saved state.
                    val indexOfPermission = permissions.indexOf(permission.manifestString)

                    responses[permission] = if (indexOfPermission >= 0) solveActivityResponse(activity, permission, requestCode, grantResults, indexOfPermission) else false
                }

                //já definuji výsledky i pro ty co byly predem aktivovane
                for (permission in currentItem.forPermissions){
                    // Permissions that were granted before the request are not in the result and
                    // are reported as true.
                    if (!responses.containsKey(permission)){
                        responses[permission] = true
                    }
                }

                currentItem.callbackReference.get()?.invoke(responses)
            }
        }

        // Runs after every handled result, so the next ask starts with no pending item.
        clearCallback()
    }


    /**
     * Is needed to set right state (Confused or not) for permissions which were solved in onRequestPermissionResult
     *
     * @param activity activty reverences
     * @param permission permission which is solved
     * @param requestCode originally send request code
     * @param grantResults response arrays from onRequestPermissionResult
     * @param indexToCheck index response answer.
     * @return true if the permission was granted
     */
    private fun solveActivityResponse(activity: Activity,
                                      permission: Permission,
                                      requestCode: Int,
                                      grantResults: IntArray,
                                      indexToCheck: Int): Boolean{
        // indexToCheck comes from the caller and must be a valid index into grantResults.
        val isGranted = grantResults.isNotEmpty() && grantResults[indexToCheck] == PackageManager.PERMISSION_GRANTED
        // A grant stores ALLOWED. A denial with the flag bit set, e.g. request code 16387, stores
        // DENIED_ONCE while the system still offers a rationale and CONFUSED when it no longer
        // does, which later sends asks to the settings dialog. A denial without the bit, e.g. code
        // 3, stores DENIED_ONCE, so the next request is flagged.
        when {
            isGranted -> history.saveStateForPermission(activity, permission, PermissionState.ALLOWED)

            //positive value means, that the system already queries about permission -  the permission was requested before
            RATIONALIZED_PERMISSION_REQUEST_FLAG and requestCode != 0 -> {
                // Needs the activity still registered, as the rationale check reads it through the
                // weak reference.
                if (shouldShowRequestPermissionRationale(permission)) {
                    history.saveStateForPermission(activity, permission, PermissionState.DENIED_ONCE)
                } else {
                    history.saveStateForPermission(activity, permission, PermissionState.CONFUSED)
                }
            }
            //it was denied and does not be necessary to show rationalized dialog too
            else -> history.saveStateForPermission(activity, permission, PermissionState.DENIED_ONCE)
        }
        return isGranted
    }

    private fun clearCallback(){
        callBack = null
    }

    /**
     * Throws if the registered activity was collected.
     */
    private fun shouldShowRequestPermissionRationale(forPermission: Permission) = ActivityCompat.shouldShowRequestPermissionRationale(requireNotNull(activityWeakRef.get()), forPermission.manifestString)

    /**
     * A pending item whose callback is still alive survives, so a result arriving later can still
     * be delivered; only items with a lost callback are dropped.
     */
    override fun clearReferences() {
        val currentCallback = callBack
        if (currentCallback == null || !currentCallback.isCallbackNotNull()) {
            Log.d(TAG, "The reference is lost for permission ${currentCallback?.permDebugString()}")
            clearCallback()
        }
        // The timestamp is updated on every call, whether or not an item was dropped.
        lastClearRefTimeStamp = System.currentTimeMillis()
    }

    /**
     * Builds the answer map for all requested permissions: missing ones get defaultValue, the rest
     * true; e.g. requested A and B with only B missing and false gives A=true, B=false.
     */
    private fun setMultipleRequestCallbackResponse(forPermissions: Array<Permission>,
                                               notSolvedPermissions: Array<Permission>,
                                               defaultValue: Boolean): Map<Permission, Boolean>{
        return forPermissions.associateWith { if (notSolvedPermissions.contains(it)) defaultValue else true }
    }
}
