/*
 * A free list that reports every header insert and removal to a HeaderHelper created in initViews.
 * The helper is attached with this view passed as both arguments. Because this view implements
 * ScrollListenerHolder, setOnScrollListener only stores an extra listener, while
 * setTheScrollListener sets the list's real one.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class HeaderWatchedFreeListView extends FreeListView implements
		ScrollListenerHolder, HeaderWatchable {

	private HeaderHelper headerHelper;
	private OnScrollListener extraOnScrollListener;
	private HeaderTracker headerTracker;

	public HeaderWatchedFreeListView(Context context) {
		super(context);
	}

	public HeaderWatchedFreeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 绑定header
	@Override
	protected void initViews(Context context, AttributeSet attrs) {
		super.initViews(context, attrs);
		headerHelper = new HeaderHelper();
		headerTracker = headerHelper;
		headerHelper.attach(this, this);
	}

	@Override
	public void setHeaderWatcher(HeaderWatcher lsn) {
		// Calls made before initViews has created the helper are dropped.
		if (headerHelper != null) {
			headerHelper.setHeaderWatcher(lsn);
		}
	}

	@Override
	public void setHeaderOffset(int inset) {
		if (headerHelper != null) {
			headerHelper.setHeaderOffset(inset);
		}
	}

	public void addWatchedHeaderView(View header) {
		addWatchedHeaderView(header, -1);
	}

	@Override
	public void addWatchedHeaderView(View header, int index) {
		// Goes through super so the helper learns of this header once, through
		// addWatchedHeaderView, and not a second time through onHeaderAdded.
		super.addToHeaderAt(header, index);
		if (headerHelper != null) {
			headerHelper.addWatchedHeaderView(header, index);
		}
	}

	@Override
	public void addToHeader(View header) {
		super.addToHeader(header);
		if (headerTracker != null) {
			headerTracker.onHeaderAdded(header, -1);
		}
	}

	@Override
	public void addToHeaderAt(View header, int index) {
		super.addToHeaderAt(header, index);
		if (headerTracker != null) {
			headerTracker.onHeaderAdded(header, index);
		}
	}

	@Override
	public void removeFromHeader(View header) {
		// The tracker is notified first, while the view is still in the container.
		if (headerTracker != null) {
			headerTracker.onHeaderRemoved(header);
		}
		super.removeFromHeader(header);
	}

	// ---------------------额外的滚动监听器
	@Override
	public OnScrollListener getExtraOnScrollListener() {
		return extraOnScrollListener;
	}

	@Override
	public void setTheScrollListener(OnScrollListener l) {
		super.setOnScrollListener(l);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		this.extraOnScrollListener = l;
	}
}
