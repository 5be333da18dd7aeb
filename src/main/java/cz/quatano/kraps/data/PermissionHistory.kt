/*
 * Reads and writes per-permission states through PermissionStateDirectory, always loading or
 * storing the whole map rather than single entries.
 */
package cz.quatano.kraps.data

import android.content.Context
import cz.quatano.kraps.Permission

open class PermissionHistory : IPermissionHistory {

    override fun getPermissionState(context: Context, forPermission: Permission): PermissionState {
        val map = loadPersistHistory(context)

        // A permission missing from the stored map, including when nothing was ever saved, counts
        // as NEVER_ASKED.
        return if (map.containsKey(forPermission)) {
            map[forPermission]!!
        }
        else {
            PermissionState.NEVER_ASKED
        }
    }

    override fun saveStateForPermission(context: Context, forPermission: Permission, state: PermissionState) {

        // Copying into a mutable map keeps the other permissions' states, because the save
        // replaces the entire stored map.
        val mutableMap = loadPersistHistory(context).toMutableMap()

        mutableMap[forPermission] = state

        savePersistHistory(context, mutableMap)
    }

    private fun loadPersistHistory(context: Context) : Map<Permission, PermissionState> {
        return PermissionStateDirectory.loadPersistHistory(context)
    }

    private fun savePersistHistory(context: Context, map: Map<Permission, PermissionState>) {
        PermissionStateDirectory.savePersistHistory(context, map)
    }
}
