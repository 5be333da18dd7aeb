/*
 * Holds a permission request under an integer id: either one permission with a Boolean callback,
 * or several permissions with a callback taking a per-permission result map. Both keep their
 * callback only through a WeakReference, so isCallbackNotNull lets a caller check whether it is
 * still reachable.
 */
package cz.quatano.kraps.item

import cz.quatano.kraps.Permission
import java.lang.ref.WeakReference

/**
 * Wrapper for permission recently requested.
 */
sealed class PermissionItem(val id: Int) {

    /**
     * Returns false once the weakly held callback has been garbage-collected.
     */
    abstract fun isCallbackNotNull(): Boolean

    /**
     * Debug description of the requested permissions.
     */
    abstract fun permDebugString(): String

    /**
     * Single permission and callback.
     */
    class SinglePermissionItem(
            val permission: Permission,
            id: Int,
            val callbackReference: WeakReference<(granted: Boolean) -> Unit>
    ) : PermissionItem(id) {

        override fun permDebugString(): String {
            return permission.manifestString
        }

        override fun isCallbackNotNull(): Boolean {
            return callbackReference.get() != null
        }
    }

    /**
     * Multiple permissions and callback.
     */
    class MultiplePermissionItem(
            val forPermissions: Array<Permission>,
            val notSolvedPermissions: Array<Permission>,
            id: Int,
            val callbackReference: WeakReference<(permissions: Map<Permission, Boolean>) -> Unit>
    ) : PermissionItem(id) {

        override fun permDebugString(): String {
            // Uses name rather than manifestString and covers only forPermissions; two permissions
            // named A and B give "[A, B]".
            return "[" + forPermissions.joinToString { it.name } + "]"
        }

        override fun isCallbackNotNull(): Boolean {
            return callbackReference.get() != null
        }
    }
}
