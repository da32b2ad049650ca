/*
 * Draws the image through a circular clip sized to the smaller side, then strokes a light grey
 * border if setDefaultBorder was called.
 */
package com.mellatra.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView drawn clipped to a circle, with an optional thin border. */
public class CircleImageView extends ImageView {
	private final Path clip = new Path();
	private Paint border;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDefaultBorder() {
		border = new Paint(Paint.ANTI_ALIAS_FLAG);
		border.setStyle(Paint.Style.STROKE);
		border.setColor(0xFFDDDDDD);
		// One density-independent pixel wide, e.g. 3 px on a density-3 screen.
		border.setStrokeWidth(getResources().getDisplayMetrics().density);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
		clip.reset();
		clip.addCircle(cx, cy, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restore();
		if (border != null) {
			// Inset by half the stroke so the line stays inside the clip circle, e.g. radius 50
			// and stroke 3 draw at 48.5.
			canvas.drawCircle(cx, cy, r - border.getStrokeWidth() / 2, border);
		}
	}
}
