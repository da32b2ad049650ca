/*
 * Runs each request on a shared pool of daemon threads and hands the outcome back to the main
 * thread: onStart on the caller's thread, then onSuccess with the UTF-8 body or onFailure. The
 * single instance is created lazily and its context argument is not used. open builds the
 * connection, putting parameters in the query for GET or writing them as a form body for POST.
 */
package com.mellatra.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.ResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends requests off the main thread and answers on it: 2xx -> onSuccess(body), else onFailure.
 * Proxying follows the JVM's http.proxyHost / http.proxyPort.
 */
public class HttpUtils {
	private static final int TIMEOUT = 15000;
	private static HttpUtils instance;
	/**
	 * A cached pool adds a thread per concurrent request and reuses idle ones; daemon threads do
	 * not keep the JVM alive.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "HttpUtils");
			t.setDaemon(true);
			return t;
		}
	});

	private HttpUtils() {
	}

	public static synchronized HttpUtils getInstance(Context context) {
		if (instance == null) {
			instance = new HttpUtils();
		}
		return instance;
	}

	/** GET puts the params in the query, POST sends them as a form; the Api's method decides. */
	public void get(final Api api, final RequestParams params, final ResponseHandler handler) {
		// Called synchronously, so get should be called on the main thread; ProgressHandler opens
		// its dialog here.
		handler.onStart();
		final Handler main = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = open(api, params);
					try {
						final int status = conn.getResponseCode();
						// getInputStream throws for 4xx and 5xx codes, so the error stream is read
						// instead; it can be null when there is no body.
						InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
						final byte[] body = in == null ? new byte[0] : readAll(in);
						main.post(new Runnable() {
							@Override
							public void run() {
								// Integer division picks the class: 204 / 100 = 2 is success, 404
								// / 100 = 4 goes to onFailure with the body bytes.
								if (status / 100 == 2) {
									handler.onSuccess(new String(body, StandardCharsets.UTF_8));
								} else {
									handler.onFailure(status, null, body, null);
								}
							}
						});
					} finally {
						// Safe to disconnect here because the body is already fully read into the
						// byte array the posted task uses.
						conn.disconnect();
					}
				} catch (final IOException e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							handler.onFailure(0, null, null, e);
						}
					});
				}
			}
		});
	}

	private static HttpURLConnection open(Api api, RequestParams params) throws IOException {
		String query = params.toString();
		String url = api.getUri();
		if (!api.isPost() && query.length() > 0) {
			// Uses & when the URI already has a query, e.g. list.php?type=1 plus page=2 gives
			// list.php?type=1&page=2.
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Fifteen seconds to connect, and fifteen for each wait on data while reading.
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (api.isPost()) {
			// For POST the same encoded a=1&b=2 string becomes the body, written before
			// getResponseCode reads the answer.
			byte[] form = query.getBytes(StandardCharsets.UTF_8);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(form);
			} finally {
				out.close();
			}
		}
		return conn;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
