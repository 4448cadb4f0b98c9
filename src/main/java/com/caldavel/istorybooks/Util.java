/*
 * Builds one preference file name per tag from the package name and reads or writes single boolean
 * values in it, opening the file anew on each call; setPreference writes with commit, so the value
 * is stored when it returns.
 */
package com.caldavel.istorybooks;

import android.content.Context;

/**
 * Preference helpers: each tag has its own SharedPreferences file, named within the app's package.
 */
public class Util {

	public static String getPreferenceName(Context ctx, String tag) {
		// E.g. tag BookActivity in package a.b gives "a.b.BookActivity".
		return ctx.getPackageName() + "." + tag;
	}

	public static boolean getPreference(Context ctx, String tag, String key,
			boolean defValue) {
		return ctx.getSharedPreferences(getPreferenceName(ctx, tag),
				Context.MODE_PRIVATE).getBoolean(key, defValue);
	}

	public static void setPreference(Context ctx, String tag, String key,
			boolean value) {
		ctx.getSharedPreferences(getPreferenceName(ctx, tag),
				Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	public static boolean containsKey(Context ctx, String tag, String key) {
		return ctx.getSharedPreferences(getPreferenceName(ctx, tag),
				Context.MODE_PRIVATE).contains(key);
	}

}
