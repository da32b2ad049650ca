/*
 * Finds a child view cast to the caller's expected type; a wrong type fails at assignment.
 */
package com.mellatra.core.util;

import android.view.View;

public class ViewUtils {

	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewById(View v, int id) {
		return (T) v.findViewById(id);
	}
}
