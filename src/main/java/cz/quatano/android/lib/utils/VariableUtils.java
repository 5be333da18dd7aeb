package cz.quatano.android.lib.utils;

/**
 * Helpers for primitive values.
 */
public class VariableUtils {

	/**
	 * Number of decimal digits of value, without the sign: 0 has 1, 1400000000 has 10.
	 */
	public static int longLength(long value) {
		int length = 1;
		while ((value /= 10) != 0) {
			length++;
		}
		return length;
	}
}
