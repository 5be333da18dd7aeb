package cz.quatano.android.lib.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of s. Null is hashed as the empty string, so the
	 * result is never null.
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// Every Java platform has MD5 and UTF-8.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Removes diacritics: "Žluťoučký kůň" becomes "Zlutoucky kun".
	 */
	public static String unAccent(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/**
	 * Joins the items with the separator; null gives null.
	 */
	public static String join(Iterable<String> items, String separator) {
		if (items == null) {
			return null;
		}
		return TextUtils.join(separator, items);
	}

	/**
	 * Decodes Base64 (default alphabet) into UTF-8 text; null or invalid input gives null.
	 */
	public static String base64Decode(String s) {
		if (s == null) {
			return null;
		}
		try {
			return new String(Base64.decode(s, Base64.DEFAULT), "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return null;
		}
	}

	public static boolean validateEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
