/*
 * Scroll view that shows a floating item while the vertical scroll is at or above a set offset and
 * hides it once the scroll passes that offset. Nothing happens until attachFloatingItem supplies
 * both the listener and the offset. setWorkable pauses the callbacks without detaching the
 * listener.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class FloatingScrollView extends ScrollView {

	/**
	 * -1 means no offset has been attached yet; it blocks both the callbacks and
	 * restoreScrollPosition.
	 */
	private int floatingOffset = -1;

	private FloatingListView.FloatingItemListener floatingItemListener;

	private boolean workable = true;

	public FloatingScrollView(Context context) {
		super(context);
	}

	public FloatingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatingScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (workable && floatingItemListener != null && floatingOffset != -1) {
			// With an offset of 300, a scroll of 301 hides the item and a scroll of 300 shows it.
			if (t > floatingOffset) {
				floatingItemListener.hideFloatingItem();
			} else {
				floatingItemListener.showFloatingItem();
			}
		}
	}

	public void attachFloatingItem(FloatingListView.FloatingItemListener listener, int offset) {
		this.floatingItemListener = listener;
		this.floatingOffset = offset;
		this.workable = true;
	}

	public void setWorkable(boolean bWorkable) {
		this.workable = bWorkable;
	}

	// 滚动到悬浮项的位置
	public void restoreScrollPosition() {
		if (floatingOffset != -1) {
			scrollTo(0, floatingOffset);
		}
	}
}
