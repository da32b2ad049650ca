package com.mellatra.core.util;

import android.content.Intent;
import android.os.Bundle;

public class IntentUtils {

	public static String getString(Intent intent, String key) {
		return intent.getStringExtra(key);
	}

	/** A numeric extra as Long (callers put Long objects), or null. */
	public static Long getLong(Intent intent, String key) {
		Bundle extras = intent.getExtras();
		Object v = extras == null ? null : extras.get(key);
		return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : null;
	}
}
