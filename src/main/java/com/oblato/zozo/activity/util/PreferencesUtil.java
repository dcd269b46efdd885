/*
 * Reads and writes single strings and longs in the default SharedPreferences, always through the
 * application context so that no activity is held.
 */
package com.oblato.zozo.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Simple values in the app's default SharedPreferences.
 */
public class PreferencesUtil {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	public static String getString(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	public static long getLong(Context context, String key, long def) {
		return prefs(context).getLong(key, def);
	}

	public static void put(Context context, String key, String value) {
		// apply saves in the background, and reads in the same process see the new value at once.
		prefs(context).edit().putString(key, value).apply();
	}

	public static void put(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).apply();
	}
}
