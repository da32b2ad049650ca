/*
 * Builds a toast whose view is a horizontal bar with an icon and white text on a translucent black
 * background, made in code rather than from a layout. Create it through makeText, because setIcon
 * and setText write to the views makeText makes. showError and showSuccess pick an icon and show
 * the toast for the long duration.
 */
package com.mellatra.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mellatra.plugin.news.R;

/** A toast showing an icon beside its text. */
public class TipsToast extends Toast {
	private ImageView icon;
	private TextView text;

	public TipsToast(Context context) {
		super(context);
	}

	public static TipsToast makeText(Context context, CharSequence text, int duration) {
		TipsToast t = new TipsToast(context);
		// Ten density-independent pixels, e.g. 30 px at density 3, used around the bar and between
		// icon and text.
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		// Alpha 0xCC is 204 of 255, about 80% opaque.
		layout.setBackgroundColor(0xCC000000);
		t.icon = new ImageView(context);
		t.text = new TextView(context);
		t.text.setTextColor(Color.WHITE);
		t.text.setPadding(pad, 0, 0, 0);
		t.text.setText(text);
		layout.addView(t.icon);
		layout.addView(t.text);
		t.setView(layout);
		t.setDuration(duration);
		return t;
	}

	public void setIcon(int resId) {
		icon.setImageResource(resId);
	}

	@Override
	public void setText(CharSequence s) {
		text.setText(s);
	}

	/** Shows a tips toast with the given icon. */
	public static void showTips(Context context, int iconResId, CharSequence tips) {
		TipsToast t = makeText(context, tips, LENGTH_LONG);
		t.setIcon(iconResId);
		t.show();
	}

	public static void showError(Context context, CharSequence tips) {
		showTips(context, R.drawable.tips_error, tips);
	}

	public static void showSuccess(Context context, CharSequence tips) {
		showTips(context, R.drawable.tips_success, tips);
	}
}
