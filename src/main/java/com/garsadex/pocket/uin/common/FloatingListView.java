/*
 * Maps header visibility events from the base list onto a floating-item listener: a shown header
 * shows the floating item, and a header scrolled away or hidden hides it. The floating view is
 * added as a plain header through addToHeader. The listener can be set at any time, since every
 * callback checks it for null first.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FloatingListView extends HeaderWatchedListView {

	private FloatingItemListener floatingItemListener;

	public FloatingListView(Context context) {
		super(context);
	}

	public FloatingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 初始化
	@Override
	protected void setupHeaderWatcher() {
		super.setupHeaderWatcher();
		// The watcher is replaced once during setup, and any events that arrive before
		// setFloatingItemManager is called are dropped.
		setHeaderWatcher(new HeaderWatcher() {

			@Override
			public void onHeaderShown() {
				if (floatingItemListener != null) {
					floatingItemListener.showFloatingItem();
				}
			}

			@Override
			public void onHeaderScrolledAway() {
				if (floatingItemListener != null) {
					floatingItemListener.hideFloatingItem();
				}
			}

			@Override
			public void onHeaderHidden() {
				if (floatingItemListener != null) {
					floatingItemListener.hideFloatingItem();
				}
			}
		});
	}

	// 工具函数
	public void addFloatingView(View view) {
		addToHeader(view);
	}

	@Override
	public void setOnScrollListener(OnScrollListener scrollListener) {
		super.setOnScrollListener(scrollListener);
	}

	@Override
	public void addHeaderView(View view) {
		super.addHeaderView(view);
	}

	// listener
	public void setFloatingItemManager(FloatingItemListener listener) {
		this.floatingItemListener = listener;
	}

	// 接口
	public static interface FloatingItemListener {
		public void showFloatingItem();

		public void hideFloatingItem();
	}
}
