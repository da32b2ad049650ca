/*
 * A FragmentActivity base whose only addition is an error tip toast shown with the activity itself
 * as context.
 */
package com.mellatra.core.activity;

import android.support.v4.app.FragmentActivity;

import com.mellatra.core.widget.TipsToast;

/** Base of the plugin's tab screens. */
public class BasePluginFragmentActivity extends FragmentActivity {
	protected FragmentActivity that = this;

	public void showError(String msg) {
		TipsToast.showError(that, msg);
	}
}
