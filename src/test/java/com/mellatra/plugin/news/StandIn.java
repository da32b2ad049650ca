package com.mellatra.plugin.news;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellatra.stub.newsapi.NewsApiServer;

import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the news API stand-in on a free port for each test, points the JVM's proxy setting at it, and idles
 * the main looper until an answer has arrived.
 */
public final class StandIn {
	private static NewsApiServer server;

	public static NewsApiServer start() throws IOException {
		if (server != null) {
			server.stop();
		}
		server = NewsApiServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		return server;
	}

	/** Runs the main looper, clock included, until done holds; fails after ten seconds. */
	public static void idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper for a short while, for answers that change nothing a test could wait on. */
	public static void settle() {
		long end = System.currentTimeMillis() + 300;
		idleUntil(() -> System.currentTimeMillis() > end);
	}

	/** Counts the requests that reached the stand-in holding the given part, e.g. "/news/good.php". */
	public static long count(String part) {
		return server.requests().stream().filter(r -> r.contains(part)).count();
	}

	/** The text of the latest tips toast (icon and text). */
	public static String tips() {
		ViewGroup view = (ViewGroup) ShadowToast.getLatestToast().getView();
		return ((TextView) view.getChildAt(1)).getText().toString();
	}
}
