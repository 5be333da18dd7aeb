/*
 * Implements ILogger by passing each message to android.util.Log at the matching level, always
 * under the single tag given at construction.
 */
package cz.quatano.android.scanbarcode

import android.util.Log

class Logger(
		private val tag: String
) : ILogger
{

	override fun v(message: String)
	{
		Log.v(tag, message)
	}

	override fun d(message: String)
	{
		Log.d(tag, message)
	}

	override fun w(message: String)
	{
		Log.w(tag, message)
	}

	override fun i(message: String)
	{
		Log.i(tag, message)
	}

}
