package com.mellatra.core.protocol;

import org.apache.http.Header;

/** Hooks for one request; all run on the main thread. */
public class ResponseHandler {

	public void onStart() {
	}

	public void onNext(Next next) {
	}

	/** A 2xx answer; by default parsed into a Response. */
	public void onSuccess(String responseBody) {
		onSuccess(new Response(responseBody), responseBody);
	}

	public void onSuccess(Response response, String responseBody) {
	}

	/** statusCode 0 with error set when no answer came. */
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	}
}
