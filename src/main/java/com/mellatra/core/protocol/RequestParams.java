package com.mellatra.core.protocol;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Request parameters, sent as query (GET) or form body (POST). */
public class RequestParams {
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	/** Takes strings, ints, longs; a null value is sent as "". */
	public void put(String key, Object value) {
		params.put(key, value == null ? "" : String.valueOf(value));
	}

	/** URL-encoded "a=1&b=2". */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
		}
		return sb.toString();
	}

	public static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
