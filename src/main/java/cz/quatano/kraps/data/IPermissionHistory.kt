/*
 * Contract for reading and storing the recorded PermissionState of each Permission through a
 * Context.
 */
package cz.quatano.kraps.data

import android.content.Context
import cz.quatano.kraps.Permission

interface IPermissionHistory {

    fun getPermissionState(context: Context, forPermission: Permission) : PermissionState

    fun saveStateForPermission(context: Context, forPermission: Permission, state: PermissionState)
}
