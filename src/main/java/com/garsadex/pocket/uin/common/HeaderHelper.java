/*
 * Turns each list scroll or header change into at most one HeaderWatcher call: update() recomputes
 * the state from the watched views and calls the watcher only when the state differs from the last
 * one. attach must come first, as update() does nothing while no list or watcher is set. Scroll
 * events are passed on to the holder's extra listener before the state is checked.
 */
package com.garsadex.pocket.uin.common;

import android.view.View;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the watched headers of a list as it scrolls and tells the HeaderWatcher when their state
 * changes: shown (some watched header is visible below the offset), scrolled away (they are all
 * scrolled up under it) or hidden (none is visible or attached).
 */
public class HeaderHelper implements HeaderTracker, AbsListView.OnScrollListener {

	/**
	 * computeState never returns STATE_UNKNOWN, so after the first computed state a watcher call
	 * always follows a real change.
	 */
	static final int STATE_UNKNOWN = 0;
	static final int STATE_SHOWN = 1;
	static final int STATE_SCROLLED_AWAY = 2;
	static final int STATE_HIDDEN = 3;

	private final List<View> watched = new ArrayList<View>();
	private AbsListView list;
	private ScrollListenerHolder holder;
	private HeaderWatcher watcher;
	private int headerOffset;
	private int state = STATE_UNKNOWN;

	public void attach(AbsListView list, ScrollListenerHolder holder) {
		this.list = list;
		this.holder = holder;
		// The holder gets this helper as its scroll listener, and any extra listener it has still
		// sees each event through the forwarding in onScroll and onScrollStateChanged.
		holder.setTheScrollListener(this);
	}

	public void setHeaderWatcher(HeaderWatcher watcher) {
		this.watcher = watcher;
		// State is reset so that the new watcher is told the current state at once, unless nothing
		// is watched yet.
		state = STATE_UNKNOWN;
		update();
	}

	public void setHeaderOffset(int offset) {
		headerOffset = offset;
		update();
	}

	public void addWatchedHeaderView(View header, int index) {
		if (!watched.contains(header)) {
			watched.add(header);
		}
		update();
	}

	@Override
	public void onHeaderAdded(View header, int index) {
		// This only rechecks the state and does not start watching the header; only
		// addWatchedHeaderView adds to the watched list.
		update();
	}

	@Override
	public void onHeaderRemoved(View header) {
		watched.remove(header);
		update();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		AbsListView.OnScrollListener extra = holder == null ? null : holder.getExtraOnScrollListener();
		if (extra != null) {
			extra.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		AbsListView.OnScrollListener extra = holder == null ? null : holder.getExtraOnScrollListener();
		if (extra != null) {
			extra.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		update();
	}

	/** The state of the watched headers as the list shows them now. */
	int computeState() {
		boolean anyAttached = false;
		for (View v : watched) {
			// A header counts only if it is VISIBLE and one of its ancestors is the list, so
			// detached or hidden headers cannot make the state SHOWN.
			if (v.getVisibility() != View.VISIBLE || !isInList(v)) {
				continue;
			}
			anyAttached = true;
			// With an offset of 100 px, a header whose top is 40 px and whose height is 50 px ends
			// at 90 px, which is under the offset, so it is not SHOWN.
			if (bottomInList(v) > headerOffset) {
				return STATE_SHOWN;
			}
		}
		return anyAttached ? STATE_SCROLLED_AWAY : STATE_HIDDEN;
	}

	private boolean isInList(View v) {
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			if (p == list) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This adds the tops of the view and of each parent up to the list. It is called only after
	 * isInList has found the list, so the walk ends there.
	 */
	private int bottomInList(View v) {
		int bottom = v.getHeight();
		for (View p = v; p != null && p != list; p = (View) p.getParent()) {
			bottom += p.getTop();
		}
		return bottom;
	}

	private void update() {
		// When nothing has ever been watched, no callback fires at all. After a header is removed,
		// the state moves to HIDDEN.
		if (watcher == null || list == null || (watched.isEmpty() && state == STATE_UNKNOWN)) {
			return;
		}
		int now = computeState();
		if (now == state) {
			return;
		}
		state = now;
		switch (now) {
		case STATE_SHOWN:
			watcher.onHeaderShown();
			break;
		case STATE_SCROLLED_AWAY:
			watcher.onHeaderScrolledAway();
			break;
		default:
			watcher.onHeaderHidden();
			break;
		}
	}
}
