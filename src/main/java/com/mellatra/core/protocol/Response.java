/*
 * Parses the body once and reads envelope fields on demand; get treats missing and JSON-null keys
 * alike as absent, and each getter picks its own default.
 */
package com.mellatra.core.protocol;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The news API envelope:
 * {"code","message","page","pagecount","result","apis":{name:uri},"custom":{key:value}}.
 */
public class Response {
	private final JsonObject json;

	public Response(String json) {
		// Throws if the body is not JSON or its top level is not an object, so a plain-text error
		// page fails here rather than in a getter.
		this.json = JsonParser.parseString(json).getAsJsonObject();
	}

	public int getCode() {
		JsonElement e = get(json, "code");
		return e == null ? 0 : e.getAsInt();
	}

	public String getMessage() {
		return text(json, "message", "");
	}

	public int getPage() {
		JsonElement e = get(json, "page");
		// Defaults to 1, so an answer without paging reads as page 1 of 1.
		return e == null ? 1 : e.getAsInt();
	}

	public int getPageCount() {
		JsonElement e = get(json, "pagecount");
		return e == null ? 1 : e.getAsInt();
	}

	/** "result" as JSON text, or null. */
	public String getResult() {
		JsonElement e = get(json, "result");
		return e == null ? null : e.toString();
	}

	public String getApiUri(String name) {
		return text(get(json, "apis"), name, null);
	}

	public String getCustom(String key, String def) {
		return text(get(json, "custom"), key, def);
	}

	private static JsonElement get(JsonElement obj, String key) {
		if (obj == null || !obj.isJsonObject()) {
			return null;
		}
		JsonElement e = obj.getAsJsonObject().get(key);
		return e == null || e.isJsonNull() ? null : e;
	}

	private static String text(JsonElement obj, String key, String def) {
		JsonElement e = get(obj, key);
		if (e == null) {
			return def;
		}
		// Primitives come back unquoted, e.g. 5 gives 5 as text; objects and arrays come back as
		// their JSON text.
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}
}
