/*
 * Returns one IPermissionSolver held in the companion object, so every factory instance hands out
 * the same solver.
 */
package cz.quatano.android.scanbarcode

import cz.quatano.kraps.IPermissionSolver
import cz.quatano.kraps.PermissionSolver

class PermissionSolverFactory
{
	fun createPermissionSolver(): IPermissionSolver = permissionSolver

	companion object
	{
		private val permissionSolver: IPermissionSolver = PermissionSolver()
	}
}
