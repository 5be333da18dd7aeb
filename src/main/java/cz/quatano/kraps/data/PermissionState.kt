package cz.quatano.kraps.data

/**
 * Gson stores these by constant name, so renaming a constant loses the states saved under it.
 */
enum class PermissionState {
    NEVER_ASKED,
    ALLOWED,
    DENIED_ONCE,
    CONFUSED
}
