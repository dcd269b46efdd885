/*
 * Static helpers that turn a loosely typed Object into a number, a date or a string. The number
 * helpers convert a Number directly and parse any other value from its trimmed text, so null or
 * text that does not parse gives the default.
 */
package com.oblato.zozo.activity.util;

import java.util.Date;

/**
 * Converts loosely typed values (numbers, numeric strings, null) with a default for what does
 * not convert.
 */
public class DataUtil {

	public static int getInt(Object value) {
		return getInt(value, 0);
	}

	public static int getInt(Object value, int def) {
		if (value instanceof Number) {
			// Narrows as intValue does, so 3.9 gives 3.
			return ((Number) value).intValue();
		}
		try {
			// " 42 " gives 42, while "4.2" fails parseInt and gives def.
			return value != null ? Integer.parseInt(value.toString().trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static long getLong(Object value, long def) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value != null ? Long.parseLong(value.toString().trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static float getFloat(Object value, float def) {
		if (value instanceof Number) {
			return ((Number) value).floatValue();
		}
		try {
			return value != null ? Float.parseFloat(value.toString().trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static double getDouble(Object value, double def) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return value != null ? Double.parseDouble(value.toString().trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * A Date is returned as is and a number is taken as milliseconds since 1970.
	 */
	public static Date getDate(Object value, Date def) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		// Strings are never parsed; any type other than Date or Number gives def.
		return def;
	}

	public static String getString(Object value, String def) {
		// Any non-null value goes through toString, so an Integer 5 gives "5".
		return value != null ? value.toString() : def;
	}
}
