/*
 * Object exposed to JavaScript in a WebView. Its JavascriptInterface methods let the page show
 * tips or toasts, finish the hosting activity or set its result, open wireless settings, reload
 * the starting URL and open plugin screens. The comment and details openers build a DLIntent for
 * the plugin package, copy an entry URI from the data map when the key exists, and pass the intent
 * to OnListener; with no listener they do nothing. doOpenActivity starts an intent by action name,
 * limited to the hosting app's package.
 */
package com.mellatra.plugin.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.ryg.dynamicload.internal.DLIntent;
import com.umeng.socialize.utils.Log;
import com.mellatra.core.BaseApplication;
import com.mellatra.core.widget.TipsToast;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteInvokeService {

	/**
	 * Static, so one toast is shared by all instances and reused on later calls.
	 */
	private static TipsToast tipsToast;
	private Activity context;
	private WebView webView;
	private String url;
	private String packageName;
	private OnListener onListener;
	private BaseApplication app;
	private static String tag=RemoteInvokeService.class.getSimpleName();
	private Map<String, String> data;
	
	public RemoteInvokeService(Activity context, String packageName, WebView webView, String url, Map<String, String> data, OnListener onListener) {
		this.context = context;
		this.webView = webView;
		this.url = url;
		this.packageName=packageName;
		this.app=(BaseApplication)this.context.getApplication();
		this.onListener=onListener;
		this.data=data;
	}
	
	public String getPackageName(){
		return packageName;
	}

	public void showTips(int iconResId, String tips) {
		// An existing toast is reused, and it is cancelled first only below Ice Cream Sandwich.
		// The icon and text are set after show(), so they update the toast already on screen.
		if (tipsToast != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				tipsToast.cancel();
			}
		} else {
			tipsToast = TipsToast.makeText(this.context, tips, Toast.LENGTH_LONG);
		}
		tipsToast.show();
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}

	@JavascriptInterface
	public void showSuccess(String msg) {
		if (msg != null) {
			showTips(R.drawable.tips_success, msg);
		}
	}

	@JavascriptInterface
	public void showError(String msg) {
		if (msg != null) {
			showTips(R.drawable.tips_error, msg);
		}
	}

	@JavascriptInterface
	public void alert(String message) {
		if (message != null && this.context != null) {
			Toast.makeText(this.context, message, Toast.LENGTH_SHORT).show();
		}
	}

	@JavascriptInterface
	public void finish() {
		context.finish();
	}

	@JavascriptInterface
	public void setResult(int resultCode) {
		context.setResult(resultCode);
	}


	/**
	 * 开启无线网络设置界面
	 */
	@JavascriptInterface
	public void goNetSetting() {
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		this.context.startActivityForResult(intent, 0);
	}

	@JavascriptInterface
	public void doOpenLawyerComments(String id) {// 律师评论
		Log.d(tag, id);
		if(onListener!=null){
			DLIntent intent=new DLIntent(getPackageName(), CommentListActivity.class);
			// Long.valueOf throws NumberFormatException when the page passes a non-numeric id.
			intent.putExtra("id", Long.valueOf(id));
			// The entry extra is added only when the map has that key; otherwise the screen opens
			// without it.
			if (data.containsKey("commentEntryLawyer")) {
				intent.putExtra("entry", data.get("commentEntryLawyer"));
			}
			onListener.onStartPlugin(intent);
		}
	}
	
	@JavascriptInterface
	public void doOpenLawyerUser(String id) {
		if(onListener!=null){
			DLIntent intent=new DLIntent(getPackageName(), CommentListActivity.class);
			intent.putExtra("id", Long.valueOf(id));
			if (data.containsKey("commentEntryUser")) {
				intent.putExtra("entry", data.get("commentEntryUser"));
			}
			onListener.onStartPlugin(intent);
		}
	}

	@JavascriptInterface
	public void doOpenDetails(String id, String title, String detailUrl) {
		
		if(onListener!=null){
			DLIntent intent=new DLIntent(getPackageName(), DetailsActivity.class);
			intent.putExtra("id", Long.valueOf(id));
			intent.putExtra("detailUrl", detailUrl);
			if (data.containsKey("entry")) {
				intent.putExtra("entry", data.get("entry"));
			}
			intent.putExtra("newsTitle", title);
			onListener.onStartPlugin(intent);
		}
	}
	
	@JavascriptInterface
	public void doOpenActivity(Object obj, final String act, final String param) {
		// param must be a flat JSON object, and each key becomes a string extra; for example
		// {"a":1} gives extra a="1". Invalid JSON returns without starting anything.
		new Handler().post(new Runnable() {

			public void run() {
				Intent intent = new Intent(act);
				// Only this plugin's own screens answer an action the page names.
				intent.setPackage(context.getPackageName());
				if (!TextUtils.isEmpty(param)) {
					try {
						JSONObject json = new JSONObject(param);
						Iterator<?> keys = json.keys();
						while (keys.hasNext()) {
							String key = keys.next().toString();
							String val = json.getString(key);
							intent.putExtra(key, val);
						}
					} catch (JSONException e) {
						return;
					}
				}
				context.startActivity(intent);
			}

		});
	}

	public void doAddTask(Object obj, int typeId) {
	}

	@JavascriptInterface
	public void reload() {
		// Loads the URL given to the constructor, not the page the WebView currently shows.
		webView.loadUrl(url);
	}
	
	/**
	 * The host supplies how a plugin intent is actually started.
	 */
	public interface OnListener{
		void onStartPlugin(DLIntent intent);
	}

}
