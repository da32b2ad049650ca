/*
 * Shows text limited to three lines or unlimited; a click flips the state, applies the matching
 * line limit and then tells the listener, while setText with a state restores a saved state
 * without notifying.
 */
package com.mellatra.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/** Text collapsed to a few lines; a tap expands or collapses it and reports the new state. */
public class MoreTextView extends TextView {
	public static final int STATE_COLLAPSED = 0;
	public static final int STATE_EXPANDED = 1;
	private static final int COLLAPSED_LINES = 3;
	private int state = STATE_COLLAPSED;
	private OnSwitchListener onSwitchListener;

	public MoreTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyState(STATE_COLLAPSED);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs after the switch, so it receives the new state and can store
				// it for when the row is bound again.
				applyState(state == STATE_EXPANDED ? STATE_COLLAPSED : STATE_EXPANDED);
				if (onSwitchListener != null) {
					onSwitchListener.onSwitch(state);
				}
			}
		});
	}

	public void setText(CharSequence text, int state) {
		setText(text);
		applyState(state);
	}

	private void applyState(int newState) {
		// Any value other than STATE_EXPANDED collapses, so 0 or an unknown number shows three
		// lines.
		state = newState == STATE_EXPANDED ? STATE_EXPANDED : STATE_COLLAPSED;
		setMaxLines(state == STATE_EXPANDED ? Integer.MAX_VALUE : COLLAPSED_LINES);
	}

	public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
		this.onSwitchListener = onSwitchListener;
	}

	public interface OnSwitchListener {
		void onSwitch(int state);
	}
}
