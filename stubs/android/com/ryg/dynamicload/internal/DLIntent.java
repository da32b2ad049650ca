// Stands in for the dynamic-load plugin framework's DLIntent: an Intent naming a plugin
// package and one of its activities. Here the plugin runs as its own app, so it simply
// names that component; extras go on the Intent itself.
package com.ryg.dynamicload.internal;

import android.content.Intent;

public class DLIntent extends Intent {

	public DLIntent(String pluginPackage, Class<?> activity) {
		super();
		setClassName(pluginPackage, activity.getName());
	}
}
