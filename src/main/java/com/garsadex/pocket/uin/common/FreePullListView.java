/*
 * Pull-to-refresh wrapper whose inner list is a FreeListView inflated from a layout resource and
 * set to send scroll events back to this wrapper. getRefreshableView narrows the return type so
 * callers can use the header and footer container methods directly.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.widget.CusListView;

public class FreePullListView extends PullListView {

	public FreePullListView(Context context) {
		super(context);
	}

	public FreePullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FreePullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected CusListView createRefreshableView(Context context,
	        AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is inflated with no parent, so the root's layout params from the file are not
		// applied here.
		FreeListView view = (FreeListView) inflater.inflate(
		        R.layout.common_free_listview, null);
		mListView = view;
		mListView.setOnScrollListener(this);
		return view;
	}

	@Override
	public FreeListView getRefreshableView() {
		return (FreeListView) super.getRefreshableView();
	}

}
