/*
 * Sealed base describing how a permission request explains itself.
 */
package cz.quatano.kraps

sealed class RationalizedType(val showRationaleIfPossible : Boolean)
