/*
 * Keeps string settings, among them the user id and real name, in one private SharedPreferences
 * file; every instance opens the same named file, so each sees the others' writes.
 */
package com.mellatra.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/** String settings in one SharedPreferences file. */
public class SpUtils {
	public static final String KEY_USERID = "userid";
	public static final String KEY_REALNAME = "realName";
	private static final String FILE = "mellatra_core";
	private final SharedPreferences sp;

	private SpUtils(Context context) {
		sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	public static SpUtils getInstance(Context context) {
		return new SpUtils(context);
	}

	/** The stored value, or null. */
	public String get(String key) {
		return sp.getString(key, null);
	}

	public void put(String key, String value) {
		// apply updates memory at once and writes to disk in the background, so a get right after
		// sees the new value.
		sp.edit().putString(key, value).apply();
	}

	public void remove(String key) {
		sp.edit().remove(key).apply();
	}

	/** The logged-in user's id, 0 when none. */
	public long getUserid() {
		String v = get(KEY_USERID);
		// BaseApplication.setUserid stores the id as text, e.g. 120860 parses to 120860; a missing
		// key means no user is logged in.
		return v == null ? 0 : Long.parseLong(v);
	}

	public String getRealName() {
		return get(KEY_REALNAME);
	}
}
