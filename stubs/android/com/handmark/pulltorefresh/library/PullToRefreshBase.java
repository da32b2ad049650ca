// Stands in for the pull-to-refresh library's PullToRefreshBase (the published one lacks
// setShowBottomIndicator): a view holding a scrolling view; a drag down past a threshold while
// that view is at its top, or up while at its bottom, calls the refresh listener once until
// onRefreshComplete. A "loading" footer (when the subclass gives one) shows while a next page
// loads.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final int threshold;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> listener;
	private boolean refreshing, showBottomIndicator, pulled;
	private float startY;
	/** Shown while the next page loads; set by the subclass. */
	protected View bottomIndicator;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		threshold = 3 * ViewConfiguration.get(context).getScaledTouchSlop();
		refreshableView = createRefreshableView(context);
		addView(refreshableView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	public void setShowBottomIndicator(boolean show) {
		this.showBottomIndicator = show;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void onRefreshComplete() {
		refreshing = false;
		if (bottomIndicator != null) {
			bottomIndicator.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Looks before the list moves: a pull counts from where the list stood at its edge.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			pulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!pulled) {
				onDrag(ev.getY());
			}
			break;
		default:
			break;
		}
		super.dispatchTouchEvent(ev);
		// Keeps the gesture coming here even when nothing under the finger takes it (empty list).
		return true;
	}

	private void onDrag(float y) {
		float dy = y - startY;
		if ((dy > 0 && !isReadyForPullStart()) || (dy < 0 && !isReadyForPullEnd())) {
			startY = y;
			return;
		}
		if (refreshing || listener == null) {
			return;
		}
		if (dy > threshold && (mode == Mode.PULL_FROM_START || mode == Mode.BOTH)) {
			pulled = true;
			refreshing = true;
			listener.onPullDownToRefresh(this);
		} else if (dy < -threshold && (mode == Mode.PULL_FROM_END || mode == Mode.BOTH)) {
			pulled = true;
			refreshing = true;
			if (showBottomIndicator && bottomIndicator != null) {
				bottomIndicator.setVisibility(View.VISIBLE);
			}
			listener.onPullUpToRefresh(this);
		}
	}
}
