/*
 * Wraps one shared Gson instance, which is thread-safe, for mapping JSON to objects by class or
 * generic Type and back.
 */
package com.mellatra.core.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class JsonUtils {
	private static final Gson GSON = new Gson();

	public static <T> T fromJson(String json, Class<T> cls) {
		return GSON.fromJson(json, cls);
	}

	public static <T> T fromJson(String json, Type type) {
		return GSON.fromJson(json, type);
	}

	public static String toJson(Object obj) {
		return GSON.toJson(obj);
	}
}
