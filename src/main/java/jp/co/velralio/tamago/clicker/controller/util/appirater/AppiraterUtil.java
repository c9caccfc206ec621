/*
 * Static helpers that store and read boolean, int, long, float and String values in a single
 * SharedPreferences file, plus a conversion from days to milliseconds. Every method opens the same
 * file name in mode 0 (Context.MODE_PRIVATE), so a value written by a saveSetting overload under a
 * key is read back by the getter of the matching type. A null context makes writers do nothing and
 * readers return the caller's default.
 */
package jp.co.velralio.tamago.clicker.controller.util.appirater;

import android.content.Context;
import android.content.SharedPreferences;

public class AppiraterUtil {

	public static void saveSetting(Context context, String key, boolean value) {
		if (context == null) {
			return;
		}
		// Each call fetches the preferences and a fresh editor; the five writers differ only in
		// which typed put they use.
		SharedPreferences.Editor editor = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
				0).edit();
		editor.putBoolean(key, value);
		// commit writes synchronously and returns whether the write succeeded, but that result is
		// dropped, so a failed write goes unnoticed.
		editor.commit();
	}

	public static void saveSetting(Context context, String key, int value) {
		if (context == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
				0).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void saveSetting(Context context, String key, long value) {
		if (context == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
				0).edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void saveSetting(Context context, String key, float value) {
		if (context == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
				0).edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	public static void saveSetting(Context context, String key, String value) {
		if (context == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences",
				0).edit();
		editor.putString(key, value);
		editor.commit();
	}


	public static boolean getBoolSetting(Context context, String key,
			boolean defaultReturnValue) {
		// Readers also fall back to the default on a null key, which the writers do not check.
		if (context == null || key == null) {
			return defaultReturnValue;
		}
		SharedPreferences settings = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0);
		// If the key holds a value of another type, SharedPreferences throws ClassCastException
		// instead of returning the default.
		return settings.getBoolean(key, defaultReturnValue);
	}

	public static int getIntSetting(Context context, String key, int defaultReturnValue) {
		if (context == null || key == null) {
			return defaultReturnValue;
		}
		SharedPreferences settings = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0);
		return settings.getInt(key, defaultReturnValue);
	}

	public static long getLongSetting(Context context, String key,
			long defaultReturnValue) {
		if (context == null || key == null) {
			return defaultReturnValue;
		}
		SharedPreferences settings = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0);
		return settings.getLong(key, defaultReturnValue);
	}

	public static float getFloatSetting(Context context, String key,
			float defaultReturnValue) {
		if (context == null || key == null) {
			return defaultReturnValue;
		}
		SharedPreferences settings = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0);
		return settings.getFloat(key, defaultReturnValue);
	}

	public static String getStringSetting(Context context, String key,
			String defaultReturnValue) {
		if (context == null || key == null) {
			return defaultReturnValue;
		}
		SharedPreferences settings = context.getSharedPreferences("jp.co.velralio.tamago.clicker_preferences", 0);
		return settings.getString(key, defaultReturnValue);
	}

	public static long convertDaysToMillis(float days){
		// Computed in float, then cast, dropping any fraction of a millisecond: 1.5 days gives
		// 1.5*24*60*60*1000 = 129,600,000.
		return (long)(days*24*60*60*1000);
	}

}
