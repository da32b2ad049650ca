package com.mellatra.core.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

/** Shares through Android's share chooser. */
public class ShareUtils {
	private final Context context;

	private ShareUtils(Context context) {
		this.context = context;
	}

	public static ShareUtils getInstance(Context context) {
		return new ShareUtils(context);
	}

	/** Sends title as subject and description (or title) plus url as text; anchor and picurl are unused. */
	public void show(View anchor, String title, String description, String url, String picurl) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT,
				(TextUtils.isEmpty(description) ? title : description) + " " + url);
		Intent chooser = Intent.createChooser(send, title);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
