package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A free list whose header watcher is set up once its views exist; subclasses choose the watcher
 * in setupHeaderWatcher.
 */
public class HeaderWatchedListView extends HeaderWatchedFreeListView {

	public HeaderWatchedListView(Context context) {
		super(context);
	}

	public HeaderWatchedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initViews(Context context, AttributeSet attrs) {
		super.initViews(context, attrs);
		setupHeaderWatcher();
	}

	protected void setupHeaderWatcher() {
	}
}
