/*
 * Logging contract with four severity levels, each taking one message string.
 */
package cz.quatano.android.scanbarcode

interface ILogger
{
	fun v(message: String)

	fun d(message: String)

	fun w(message: String)

	fun i(message: String)

}
