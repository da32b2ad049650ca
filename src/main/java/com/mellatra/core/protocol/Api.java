package com.mellatra.core.protocol;

/** A request target: method ("get" or "post", any case) and URI. */
public class Api {
	private final String method;
	private final String uri;

	public Api(String method, String uri) {
		this.method = method;
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public boolean isPost() {
		return "post".equalsIgnoreCase(method);
	}
}
