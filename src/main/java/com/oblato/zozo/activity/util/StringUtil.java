package com.oblato.zozo.activity.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String checks and splitting.
 */
public class StringUtil {

	/**
	 * True when the string is not null and holds something other than white space.
	 */
	public static boolean isValid(String str) {
		return str != null && str.trim().length() > 0;
	}

	public static boolean isInvalid(String str) {
		return !isValid(str);
	}

	/**
	 * Splits on ch, keeping empty parts between separators; null gives an empty array.
	 */
	public static String[] toStringArray(String str, char ch) {
		if (str == null) {
			return new String[0];
		}
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int idx;
		while ((idx = str.indexOf(ch, start)) >= 0) {
			parts.add(str.substring(start, idx));
			start = idx + 1;
		}
		parts.add(str.substring(start));
		return parts.toArray(new String[parts.size()]);
	}
}
