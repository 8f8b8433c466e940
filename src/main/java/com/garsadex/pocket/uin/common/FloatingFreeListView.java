/*
 * Lets one view inside the header container act as a floating item: as the list scrolls, a
 * floating-item listener is told to show or hide it. initViews installs an inner scroll listener
 * that owns the list's real callback, and any listener set from outside is stored and called after
 * the floating check. floatingPosition tracks the floating view's index among the container's
 * children, so each header insert or removal through this class adjusts it. Both the floating view
 * and the listener must be set before scrolling has any effect.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

/**
 * 控件的整体结构<code>
 * FloatingFreeListView
 *   |- headerContainer
 *   |    |- floatingView
 *   |- 列表内容</code>
 * 
 */
public class FloatingFreeListView extends FreeListView {

	private View floatingView;
	/**
	 * Index of floatingView among headerContainer's children, moved by the header add and remove
	 * overrides below.
	 */
	private int floatingPosition = 0;
	private FloatingListView.FloatingItemListener floatingItemListener;
	private OnScrollListener innerScrollListener;
	private OnScrollListener userScrollListener;

	public FloatingFreeListView(Context context) {
		super(context);
	}

	public FloatingFreeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initViews(Context context, AttributeSet attrs) {
		super.initViews(context, attrs);

		innerScrollListener = new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (userScrollListener != null) {
					userScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
			        int visibleItemCount, int totalItemCount) {

				if (floatingView != null && floatingItemListener != null) {
					// Row 0 is the header container, so once it has scrolled off, the floating
					// view is off screen too.
					if (firstVisibleItem > 0) {
						floatingItemListener.hideFloatingItem();
					} else {
						// Offset of the floating view from the list's top edge. For example, a
						// container top of -120 and a view top of 80 give -40, so the view is
						// partly scrolled past and the item is hidden.
						int top = headerContainer.getTop() + floatingView.getTop();
						if (top < 0) {
							floatingItemListener.hideFloatingItem();
						} else {
							floatingItemListener.showFloatingItem();
						}
					}
				}

				if (userScrollListener != null) {
					userScrollListener.onScroll(view, firstVisibleItem,
					        visibleItemCount, totalItemCount);
				}
			}
		};
		// Registered through super because this class's setOnScrollListener only stores the
		// caller's listener.
		super.setOnScrollListener(innerScrollListener);
	}

	public void setFloatingItemManager(FloatingListView.FloatingItemListener listener) {
		this.floatingItemListener = listener;
	}

	public void addFloatingView(View view, int postion) {
		if (this.floatingView != null) {
			headerContainer.removeView(this.floatingView);
		}

		// A position beyond the current child count returns without adding the new view, after any
		// earlier floating view has already been taken out.
		if (postion > headerContainer.getChildCount()) {
			return;
		} else {
			this.floatingView = view;
			// A negative position appends through addToHeader, and floatingPosition becomes the
			// appended view's index. The floating view itself goes in through super, so this class's
			// addToHeaderAt does not count it as an insert before itself.
			if (postion >= 0) {
				this.floatingPosition = postion;
				super.addToHeaderAt(this.floatingView, postion);
			} else {
				addToHeader(this.floatingView);
				this.floatingPosition = headerContainer.getChildCount() - 1;
			}
		}

	}

	public void addFloatingView(View view) {
		addFloatingView(view, -1);
	}

	@Override
	public void setOnScrollListener(OnScrollListener scrollListener) {
		// The listener is only kept here; the inner listener calls it after the floating check on
		// each scroll.
		this.userScrollListener = scrollListener;
	}

	@Override
	public void addToHeaderAt(View view, int position) {
		if (floatingView == null) {
			floatingPosition++;
		} else {
			// An insert at or before the floating index pushes the floating view down one slot.
			// For example, floating at 2 and an insert at 2 moves it to 3.
			if (position <= this.floatingPosition) {
				floatingPosition++;
			}
		}
		super.addToHeaderAt(view, position);
	}

	@Override
	public void addToHeader(View view) {
		super.addToHeader(view);
	}

	@Override
	public void removeFromHeader(View view) {
		int curIndex = headerContainer.indexOfChild(view);
		// A view not in the container (-1) leaves floatingPosition unchanged.
		if (curIndex >= 0) {
			// Removing a view above the floating one moves its index up one; removing the floating
			// view itself clears it and resets the index to 0.
			if (curIndex < this.floatingPosition) {
				this.floatingPosition--;
			} else if (curIndex == this.floatingPosition) {
				floatingView = null;
				floatingPosition = 0;
			}
		}
		super.removeFromHeader(view);
	}
}
