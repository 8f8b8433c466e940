/*
 * Wraps a CusListView in the pull-to-refresh base and decides when a pull may start: down only
 * when the first row is at the top, up only when the last row is fully shown. The view is itself
 * the list's scroll listener so that it can start a page load when scrolling stops at the end. The
 * listener given to setOnScrollListener only receives forwarded events.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

import com.garsadex.pocket.ui.widget.CusListView;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A list that refreshes when pulled down from its top and, with scroll loading on, loads the next
 * page when scrolled to its last item. The header shows when the list was last updated.
 */
public class PullListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	protected CusListView mListView;
	private AbsListView.OnScrollListener userScrollListener;

	public PullListView(Context context) {
		super(context);
	}

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		mListView = new CusListView(context);
		mListView.setId(android.R.id.list);
		// The list's single listener slot is taken here, so outside listeners are kept in
		// userScrollListener and called from the two callbacks below.
		mListView.setOnScrollListener(this);
		return mListView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		// A list with no items or no laid-out rows can always be pulled down.
		if (mListView.getCount() == 0 || mListView.getChildCount() == 0) {
			return true;
		}
		// Comparing with the top padding rather than 0 lets a padded list count as scrolled to the
		// top.
		return mListView.getFirstVisiblePosition() == 0 && mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullUp() {
		Adapter adapter = mListView.getAdapter();
		if (adapter == null || adapter.isEmpty() || mListView.getChildCount() == 0) {
			return true;
		}
		int last = mListView.getChildCount() - 1;
		// The last adapter position must be visible and its bottom edge within the bottom padding,
		// so a partly hidden last row blocks pull-up.
		return mListView.getLastVisiblePosition() == mListView.getCount() - 1
				&& mListView.getChildAt(last).getBottom() <= mListView.getHeight() - mListView.getPaddingBottom();
	}

	/** Also told of the list's scrolling; scroll loading keeps working. */
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		userScrollListener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Checked only when scrolling goes idle with the last item visible, so a load starts when
		// the user stops at the end, not on each scroll step.
		if (isScrollLoadEnabled() && hasMoreData() && scrollState == SCROLL_STATE_IDLE
				&& view.getCount() > 0 && view.getLastVisiblePosition() == view.getCount() - 1) {
			startLoading();
		}
		if (userScrollListener != null) {
			userScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (userScrollListener != null) {
			userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	public void setLastUpdateTime(long time) {
		// The pattern gives month-day and 24-hour hour:minute in the default locale.
		setLastUpdatedLabel("最后更新：" + new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(time)));
	}

	public void refreshLastUpdateTime() {
		setLastUpdateTime(System.currentTimeMillis());
	}

	/** Back to the idle state: no refresh or load showing, more data assumed. */
	public void initLoadingState() {
		// Both indicators are cleared and has-more is reset, so a later scroll to the end can load
		// again.
		onPullDownRefreshComplete();
		setHasMoreData(true);
		onPullUpRefreshComplete();
	}
}
