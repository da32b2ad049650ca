/*
 * Loads a drawable and fixes its bounds to (1,1)-(36,36), a 35-pixel square, before returning it.
 */
package com.mellatra.plugin.news;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class Helper {
	public static Drawable getMyDrawable(Resources res, int resid) {
		Drawable drawable = res.getDrawable(resid);
		drawable.setBounds(1, 1, 36, 36);
		return drawable;
	}

}
