// Stands in for the dynamic-load plugin framework's DLPluginManager: the plugin runs as its
// own app here, so starting a plugin activity starts the component the DLIntent names.
package com.ryg.dynamicload.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class DLPluginManager {
	private static DLPluginManager instance;

	private DLPluginManager() {
	}

	public static synchronized DLPluginManager getInstance(Context context) {
		if (instance == null) {
			instance = new DLPluginManager();
		}
		return instance;
	}

	public void startPluginActivity(Context context, DLIntent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public void startPluginActivityForResult(Activity activity, DLIntent intent, int requestCode) {
		activity.startActivityForResult(intent, requestCode);
	}
}
