/*
 * Pull-to-refresh wrapper whose inner list is a FloatingFreeListView inflated from a layout
 * resource. That list sends scroll events back to this wrapper, and getRefreshableView narrows the
 * return type so callers reach the floating methods without a cast.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.widget.CusListView;

public class FloatingFreePullListView extends PullListView {

	public FloatingFreePullListView(Context context) {
		super(context);
	}

	public FloatingFreePullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatingFreePullListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected CusListView createRefreshableView(Context context,
			AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(context);
		FloatingFreeListView view = (FloatingFreeListView) inflater.inflate(
				R.layout.common_floating_free_listview, null);
		mListView = view;
		// On a FloatingFreeListView this only stores the wrapper as the forwarded listener, and
		// the inner floating listener stays installed.
		mListView.setOnScrollListener(this);
		return view;
	}

	@Override
	public FloatingFreeListView getRefreshableView() {
		return (FloatingFreeListView) super.getRefreshableView();
	}
}
