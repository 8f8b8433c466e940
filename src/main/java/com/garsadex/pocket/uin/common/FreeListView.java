/*
 * Wraps all header and footer content in two vertical LinearLayouts, each added to the list once
 * during construction as its header and its footer. Callers then add, insert and remove views
 * inside these containers rather than on the list, which is why the list's own header and footer
 * methods are marked deprecated. Helper methods convert between container children and list rows.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.garsadex.pocket.ui.widget.CusListView;

public class FreeListView extends CusListView {

	protected LinearLayout headerContainer;
	protected LinearLayout footerContainer;

	protected Context context;

	/**
	 * Checked in both constructors so that initViews runs once per instance.
	 */
	private boolean initialized;

	public FreeListView(Context context) {
		super(context);
		if (!initialized) {
			initialized = true;
			initViews(context, null);
		}
	}

	public FreeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!initialized) {
			initialized = true;
			initViews(context, attrs);
		}
	}

	protected void initViews(Context context, AttributeSet attrs) {
		this.context = context;
		headerContainer = new LinearLayout(context);
		headerContainer.setOrientation(LinearLayout.VERTICAL);
		// -1 and -2 are the MATCH_PARENT width and WRAP_CONTENT height constants.
		headerContainer.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
		super.addHeaderView(headerContainer);

		footerContainer = new LinearLayout(context);
		footerContainer.setOrientation(LinearLayout.VERTICAL);
		footerContainer.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
		super.addFooterView(footerContainer);
	}

	public LinearLayout getHeaderContainer() {
		return headerContainer;
	}

	public LinearLayout getFooterContainer() {
		return footerContainer;
	}

	@Override
	@Deprecated
	public void addHeaderView(View v) {
		super.addHeaderView(v);
	}

	@Override
	@Deprecated
	public void addHeaderView(View v, Object data, boolean isSelectable) {
		super.addHeaderView(v, data, isSelectable);
	}

	@Override
	@Deprecated
	public void addFooterView(View v, Object data, boolean isSelectable) {
		super.addFooterView(v, data, isSelectable);
	}

	@Override
	@Deprecated
	public void addFooterView(View v) {
		super.addFooterView(v);
	}

	@Override
	@Deprecated
	public boolean removeHeaderView(View v) {
		return super.removeHeaderView(v);
	}

	@Override
	@Deprecated
	public boolean removeFooterView(View v) {
		return super.removeFooterView(v);
	}

	public void addToHeader(View v) {
		// A view that is already in the container is removed first, so adding it again moves it to
		// the end and does not fail because it already has a parent.
		int childIndex = headerContainer.indexOfChild(v);
		if (childIndex >= 0) {
			headerContainer.removeViewAt(childIndex);
		}
		headerContainer.addView(v);
	}

	public void addToHeaderAt(View v, int postion) {
		int childIndex = headerContainer.indexOfChild(v);
		if (childIndex >= 0) {
			headerContainer.removeViewAt(childIndex);
		}

		// The removal happens before clamping, so this count leaves out the moved view. For
		// example, with 3 children, a position of 10 inserts at index 3.
		if (postion > headerContainer.getChildCount()) {
			postion = headerContainer.getChildCount();
		}
		headerContainer.addView(v, postion);
	}

	public void removeFromHeader(View v) {
		headerContainer.removeView(v);
	}

	public void addToFooter(View v) {
		footerContainer.addView(v);
	}

	public void addToFooter(View v, LinearLayout.LayoutParams params) {
		addToFooter(v, -1, params);
	}

	public void addToFooter(View v, int index, LinearLayout.LayoutParams params) {
		footerContainer.addView(v, index, params);
	}

	public void removeFromFooter(View v) {
		footerContainer.removeView(v);
	}

	public void clearFooter() {
		footerContainer.removeAllViews();
	}

	// ------------------辅助方法
	public int getHeaderViewsCountFake() {
		// Counts the children inside the header container, not the list's own header views.
		return headerContainer.getChildCount();
	}

	public int getHeaderViewsCountForFree() {
		return getHeaderViewsCountFake();
	}

	public int getFooterViewsCountFake() {
		return footerContainer.getChildCount();
	}

	public int getFoot4erViewsCountForFree() {
		// 尾部永远留一个
		return getFooterViewsCountFake() + 1;
	}

	/**
	 * Maps the list's first visible row to an index in which each header child counts as one row,
	 * followed by the data rows.
	 */
	public int getFirstVisiblePositionFake() {
		int length = headerContainer.getChildCount();
		int fifst = getFirstVisiblePosition();
		int first = 0;
		// While row 0, the container, is visible, the loop picks the first child whose bottom,
		// shifted by the container offset, is positive.
		if (fifst == 0) {
			if (length == 0) {
				first = 0;
			} else {
				int offset = headerContainer.getTop();
				int i = 0;
				for (; i < length; i++) {
					if (offset + headerContainer.getChildAt(i).getBottom() > 0) {
						break;
					}
				}
				// If no child's bottom is below the top edge, i ends at length, one past the last
				// header child.
				first = i;
			}
		} else {
			// Past row 0, data rows follow the header children. For example, 3 children and a
			// first visible row of 2 give 3 - 1 + 2 = 4.
			first = length - 1 + fifst;
		}
		return first;
	}

}
