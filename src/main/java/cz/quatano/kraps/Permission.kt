package cz.quatano.kraps

import android.Manifest

/**
 * Permissions the solver can ask for, each with the name the system knows it by.
 */
enum class Permission(val manifestString: String) {
    CAMERA(Manifest.permission.CAMERA)
}
