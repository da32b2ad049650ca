package com.mellatra.core.helper;

import com.mellatra.core.protocol.RequestParams;

/** Builds a URL by adding query parameters. */
public class UrlHelper {
	private String url;

	public UrlHelper(String url) {
		this.url = url;
	}

	/** Appends name=value (URL-encoded) after ? or &. */
	public void AddParams(String name, Object value) {
		url += (url.indexOf('?') < 0 ? "?" : "&") + RequestParams.encode(name) + "="
				+ RequestParams.encode(String.valueOf(value));
	}

	@Override
	public String toString() {
		return url;
	}
}
