package cz.quatano.kraps

/**
 * This is typedef for map that tells the map of permissions that were asking for permission.
 * true if the permission was granted, otherwise false.
 */
typealias PermissionAskedMap = Map<Permission, Boolean>
