/*
 * Null-safe typed reads from an untyped Map: each getter returns the default when the map is null
 * and otherwise passes map.get(key) and the default to the matching DataUtil converter. Overloads
 * without a default use 0 for numbers and null for dates and strings.
 */
package com.oblato.zozo.activity.util;

import java.util.Date;
import java.util.Map;

/**
 * <p>MAP工具类</p>
 * 
 */
public class MapUtil {


	public static int getInt(final Map map, final String key, final int def) {
		return map != null ? DataUtil.getInt(map.get(key), def) : def;
	}

	public static int getInt(final Map map, final String key) {
		return getInt(map, key, 0);
	}

	public static long getLong(final Map map, final String key, final long def) {
		return map != null ? DataUtil.getLong(map.get(key), def) : def;
	}

	public static long getLong(final Map map, final String key) {
		return getLong(map, key, 0);
	}

	public static float getFloat(final Map map, final String key, final float def) {
		return map != null ? DataUtil.getFloat(map.get(key), def) : def;
	}

	public static float getFloat(final Map map, final String key) {
		return getFloat(map, key, 0);
	}

	public static double getDouble(final Map map, final String key, final double def) {
		return map != null ? DataUtil.getDouble(map.get(key), def) : def;
	}

	public static double getDouble(final Map map, final String key) {
		return getDouble(map, key, 0);
	}

	public static Date getDate(final Map map, final String key, final Date def) {
		return map != null ? DataUtil.getDate(map.get(key), def) : def;
	}
	
	public static Date getDate(final Map map, final String key) {
		return getDate(map, key, null);
	}

	public static String getString(final Map map, final String key, final String def) {
		return map != null ? DataUtil.getString(map.get(key), def) : def;
	}
	public static String getString(final Map map, final String key) {
		return getString(map, key,null);
	}
	
	/**
	 * Splits the string value on ch with StringUtil; a null map gives an empty array, while a
	 * missing key passes null to StringUtil.
	 */
	public static String[] getStringArray(Map map, String key, char ch){
		String val = getString(map, key);
		return map !=null? StringUtil.toStringArray(val,ch):new String[0];
	}
	
	public static String[] getStringArray(Map map, String key){
		// The default separator is a semicolon.
		return getStringArray(map, key, ';');
	}

}
