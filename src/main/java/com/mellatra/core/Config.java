/*
 * Holds the avatar URI template and two image-loading option sets, each built once as a static
 * constant and returned by the static getters.
 */
package com.mellatra.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class Config {
	private static final String AVATAR_URI = "http://api.newsplugin.example/avatar/{userid}.png";

	/**
	 * List pictures are cached in memory and on disk, downsampled by powers of two and decoded as
	 * RGB_565, half the memory of ARGB_8888 with no alpha.
	 */
	private static final DisplayImageOptions IMAGE_OPTION = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.RGB_565).build();

	/**
	 * Avatars are scaled exactly to the target size and keep the default bitmap config.
	 */
	private static final DisplayImageOptions HEAD_OPTION = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true)
			.imageScaleType(ImageScaleType.EXACTLY).build();

	/** Avatar URI template; callers replace {userid}. */
	public static String getAvatarUri() {
		return AVATAR_URI;
	}

	/** Options for list pictures. */
	public static DisplayImageOptions getImageOption() {
		return IMAGE_OPTION;
	}

	/** Options for avatars. */
	public static DisplayImageOptions getHeadOption() {
		return HEAD_OPTION;
	}
}
