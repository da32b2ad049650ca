/*
 * Sets up the shared image loader when the process starts and keeps the logged-in user id in
 * SpUtils, so screens that cast their application object share one login state.
 */
package com.mellatra.core;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.mellatra.core.util.SpUtils;

public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/** Kept under the key SpUtils.getUserid() reads; null logs out. */
	public void setUserid(Long userid) {
		SpUtils sp = SpUtils.getInstance(this);
		if (userid == null) {
			sp.remove(SpUtils.KEY_USERID);
		} else {
			// Stored as text; SpUtils.getUserid parses it back to a long.
			sp.put(SpUtils.KEY_USERID, String.valueOf(userid));
		}
	}

	public long getUserid() {
		return SpUtils.getInstance(this).getUserid();
	}
}
