/*
 * Gives the plugin's activities shortcuts for requests, tip toasts, avatar options and starting
 * other plugin activities through the dynamic-load plugin manager. A request can be wrapped in
 * ProgressHandler, which opens a modal progress dialog when HttpUtils calls onStart and closes it
 * on success or failure before passing each hook to the caller's handler. The that field lets
 * inner classes such as ProgressHandler reach the activity.
 */
package com.mellatra.core.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.dynamicload.internal.DLPluginManager;
import com.mellatra.core.BaseApplication;
import com.mellatra.core.Config;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.widget.TipsToast;

import org.apache.http.Header;

/** Base of the plugin's screens; the plugin runs as its own app, so `that` is the activity itself. */
public class BasePluginActivity extends Activity {
	protected Activity that = this;
	protected BaseApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the application class to be BaseApplication; app stays null until
		// onCreate runs.
		app = (BaseApplication) getApplication();
	}

	public void GoTo(Api api, RequestParams params, ResponseHandler handler) {
		// Defaults to no progress dialog.
		GoTo(api, params, false, handler);
	}

	/** Sends the request; with showProgress a progress dialog stays up until the answer arrives. */
	public void GoTo(Api api, RequestParams params, boolean showProgress, ResponseHandler handler) {
		HttpUtils.getInstance(that).get(api, params,
				showProgress ? new ProgressHandler(handler) : handler);
	}

	public void showError(String msg) {
		TipsToast.showError(that, msg);
	}

	public void showSuccess(String msg) {
		TipsToast.showSuccess(that, msg);
	}

	public DisplayImageOptions getHeadOption() {
		return Config.getHeadOption();
	}

	public void startPluginActivityForResult(DLIntent intent, int requestCode) {
		DLPluginManager.getInstance(that).startPluginActivityForResult(that, intent, requestCode);
	}

	/** Shows a progress dialog from onStart to the answer, passing every hook on. */
	private class ProgressHandler extends ResponseHandler {
		private final ResponseHandler inner;
		private ProgressDialog dialog;

		ProgressHandler(ResponseHandler inner) {
			this.inner = inner;
		}

		@Override
		public void onStart() {
			// Runs on the thread that called HttpUtils.get, since onStart is called before the
			// request is queued; the four-argument show makes the dialog indeterminate and not
			// cancelable.
			dialog = ProgressDialog.show(that, null, "请稍候…", true);
			inner.onStart();
		}

		@Override
		public void onNext(Next next) {
			// onNext leaves the dialog open; only success or failure closes it.
			inner.onNext(next);
		}

		@Override
		public void onSuccess(String responseBody) {
			// Dismissed before forwarding, so the dialog is gone even if the inner hook throws.
			dismiss();
			inner.onSuccess(responseBody);
		}

		@Override
		public void onSuccess(Response response, String responseBody) {
			// HttpUtils calls only the one-argument onSuccess, which is forwarded as is so the
			// inner handler parses it itself; this overload covers direct callers.
			dismiss();
			inner.onSuccess(response, responseBody);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			dismiss();
			inner.onFailure(statusCode, headers, responseBody, error);
		}

		private void dismiss() {
			// Covers a result arriving when onStart never showed a dialog, and a second dismissal.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}
}
