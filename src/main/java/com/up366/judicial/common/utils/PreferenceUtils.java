/*
 * Static helpers that fetch the application's default SharedPreferences on every call and read or
 * write one typed value per key. A getter returns the caller's default when the key is absent, and
 * each setter opens its own editor and commits it at once.
 */
package com.up366.judicial.common.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.up366.judicial.Up366Application;

/**
 * Reads and writes the app's settings. All keys live in the application's default
 * SharedPreferences file, so every reader sees what any writer stored.
 */
public class PreferenceUtils {

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(Up366Application.getGlobalContext());
	}

	public static int getInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	public static void putInt(String key, int value) {
		// commit() writes synchronously and its boolean result is dropped here; two put calls are
		// two separate commits, not one combined change.
		getPreferences().edit().putInt(key, value).commit();
	}

	public static long getLong(String key, long defValue) {
		return getPreferences().getLong(key, defValue);
	}

	public static void putLong(String key, long value) {
		getPreferences().edit().putLong(key, value).commit();
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return getPreferences().getBoolean(key, defValue);
	}

	public static void putBoolean(String key, boolean value) {
		getPreferences().edit().putBoolean(key, value).commit();
	}

	public static String getString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	public static void putString(String key, String value) {
		getPreferences().edit().putString(key, value).commit();
	}
}
