/*
 * Stand-in for the pull-to-refresh widget library (com.uilib.pullrefresh), which no registry serves.
 * Only the members the project calls. A vertical layout: a header that shows while the content is
 * pulled down from its top, the content, and a footer that shows while it is pulled up from its end.
 * A pull past the threshold starts a refresh (OnRefreshListener); the owner ends it with
 * onPullDownRefreshComplete / onPullUpRefreshComplete.
 */
package com.uilib.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final float FRICTION = 2f;

	private final TextView headerView;
	private final TextView footerView;
	private final T refreshableView;
	private final int threshold;

	private OnRefreshListener<T> refreshListener;
	private boolean pullRefreshEnabled = true;
	private boolean pullLoadEnabled = false;
	private boolean scrollLoadEnabled = false;
	private boolean hasMoreData = true;
	private boolean refreshing;
	private boolean loading;
	private CharSequence lastUpdatedLabel;

	private float downY = -1;
	private int pullDirection; // 1 down, -1 up, 0 none

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		setOrientation(VERTICAL);
		threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		headerView = makeLabel(context);
		footerView = makeLabel(context);
		refreshableView = createRefreshableView(context, attrs);
		addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
	}

	private static TextView makeLabel(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(0xff999999);
		return tv;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the content shows its top, so a pull down may start. */
	protected abstract boolean isReadyForPullDown();

	/** True when the content shows its end, so a pull up may start. */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		refreshListener = listener;
	}

	public void setPullRefreshEnabled(boolean enabled) {
		pullRefreshEnabled = enabled;
	}

	public void setPullLoadEnabled(boolean enabled) {
		pullLoadEnabled = enabled;
	}

	public boolean isPullLoadEnabled() {
		return pullLoadEnabled;
	}

	/** Loads the next page by itself when the content is scrolled to its end. */
	public void setScrollLoadEnabled(boolean enabled) {
		scrollLoadEnabled = enabled;
	}

	public boolean isScrollLoadEnabled() {
		return scrollLoadEnabled;
	}

	/** With no more data the footer says so and no load starts. */
	public void setHasMoreData(boolean hasMore) {
		hasMoreData = hasMore;
		if (!hasMore) {
			showFooter("没有更多了");
		}
	}

	public boolean hasMoreData() {
		return hasMoreData;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		lastUpdatedLabel = label;
	}

	public boolean isPullRefreshing() {
		return refreshing;
	}

	public boolean isPullLoading() {
		return loading;
	}

	public void onPullDownRefreshComplete() {
		refreshing = false;
		setHeight(headerView, 0);
	}

	public void onPullUpRefreshComplete() {
		loading = false;
		if (hasMoreData) {
			setHeight(footerView, 0);
		}
	}

	/** Starts loading the next page as a pull up would; used by scroll loading. */
	protected void startLoading() {
		if (loading || refreshing || !hasMoreData || refreshListener == null) {
			return;
		}
		loading = true;
		showFooter("正在加载...");
		refreshListener.onPullUpToRefresh(this);
	}

	private void showFooter(CharSequence text) {
		footerView.setText(text);
		setHeight(footerView, threshold);
	}

	private static void setHeight(View v, int h) {
		LayoutParams lp = (LayoutParams) v.getLayoutParams();
		if (lp.height != h) {
			lp.height = h;
			v.setLayoutParams(lp);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pullDirection = 0;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (downY < 0 || refreshing || loading) {
				return false;
			}
			float dy = ev.getY() - downY;
			if (dy > 0 && pullRefreshEnabled && isReadyForPullDown()) {
				pullDirection = 1;
				return true;
			}
			if (dy < 0 && pullLoadEnabled && hasMoreData && isReadyForPullUp()) {
				pullDirection = -1;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (pullDirection == 0) {
			return super.onTouchEvent(ev);
		}
		int pulled = (int) (Math.abs(ev.getY() - downY) / FRICTION);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (pullDirection > 0) {
				headerView.setText(pulled >= threshold ? "松开刷新" : "下拉刷新");
				setHeight(headerView, pulled);
			} else {
				footerView.setText(pulled >= threshold ? "松开加载更多" : "上拉加载更多");
				setHeight(footerView, pulled);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean start = ev.getAction() == MotionEvent.ACTION_UP && pulled >= threshold && refreshListener != null;
			if (pullDirection > 0) {
				if (start) {
					refreshing = true;
					headerView.setText(lastUpdatedLabel == null ? "正在刷新..." : "正在刷新...\n" + lastUpdatedLabel);
					setHeight(headerView, threshold);
					refreshListener.onPullDownToRefresh(this);
				} else {
					setHeight(headerView, 0);
				}
			} else {
				if (start) {
					startLoading();
				} else {
					setHeight(footerView, 0);
				}
			}
			pullDirection = 0;
			downY = -1;
			return true;
		default:
			return true;
		}
	}
}
