/*
 * Turns string, int and Permission arrays into bracketed, comma-separated debug text, and checks
 * whether a Permission's manifest string is currently granted to a context.
 */
package cz.quatano.kraps

import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.PermissionChecker

fun Array<String>.toDebugText() = "[${joinToString { it }}]"

fun IntArray.toDebugText() = "[${joinToString { it.toString() }}]"

fun Array<Permission>.toDebugText() = "[${joinToString { "${it.name}" }}]"

fun Permission.isGranted(context: Context) = PermissionChecker.checkSelfPermission(context, this.manifestString) == PackageManager.PERMISSION_GRANTED
