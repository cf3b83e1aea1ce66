package net.zenvevik.core.utils;

import android.util.Log;

import java.util.Arrays;

/**
 * Logs its arguments joined by spaces, under the tag of the calling class.
 */
public class Logger {

	public static void d(Object... values) {
		Log.d(tag(), join(values));
	}

	public static void i(Object... values) {
		Log.i(tag(), join(values));
	}

	public static void e(Object... values) {
		Log.e(tag(), join(values));
	}

	/**
	 * Only d, i and e call this, which keeps index 3 pointing at their caller. Adding another
	 * wrapper in between would shift the index by one.
	 */
	private static String tag() {
		// [0] is getStackTrace, [1] tag, [2] the log method, [3] its caller.
		String className = Thread.currentThread().getStackTrace()[3].getClassName();
		// Keeps the simple name. An inner class keeps its $ part, e.g. Outer$1.
		return className.substring(className.lastIndexOf('.') + 1);
	}

	private static String join(Object[] values) {
		StringBuilder text = new StringBuilder();
		for (Object value : values) {
			if (text.length() > 0)
				text.append(' ');
			// Arrays passed as values print their elements, and null prints as "null".
			text.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
		}
		return text.toString();
	}
}
