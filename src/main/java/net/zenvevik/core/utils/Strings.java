/*
 * Null-safe string checks. isNullOrWhitespace trims first, so "  " counts as empty there but not
 * in isNullOrEmpty.
 */
package net.zenvevik.core.utils;

public class Strings {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNullOrWhitespace(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static String valueOrDefault(String value, String defaultValue) {
		return value != null ? value : defaultValue;
	}
}
