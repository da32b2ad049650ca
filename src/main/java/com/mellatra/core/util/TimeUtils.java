package com.mellatra.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {

	/** Formats Unix seconds with the pattern; null gives "". */
	public static String toString(Long created, String pattern) {
		if (created == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(new Date(created * 1000L));
	}
}
