/*
 * Pull-to-refresh wrapper that builds its inner list by inflating a FloatingListView from a layout
 * resource and registers itself as that list's scroll listener.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.widget.CusListView;

public class FloatingPullListView extends PullListView {

	public FloatingPullListView(Context context) {
		super(context);
	}

	public FloatingPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FloatingPullListView(Context context, AttributeSet attrs,
	        int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected CusListView createRefreshableView(Context context,
	        AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// The cast throws a ClassCastException if the layout's root view is not a
		// FloatingListView.
		FloatingListView view = (FloatingListView) inflater.inflate(
		        R.layout.common_floating_listview, null);
		mListView = view;
		mListView.setOnScrollListener(this);
		return view;
	}
}
