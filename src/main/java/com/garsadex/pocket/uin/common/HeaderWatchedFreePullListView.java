/*
 * Pull-to-refresh wrapper whose inner list is a HeaderWatchedFreeListView inflated from a layout
 * resource.
 */
package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.widget.CusListView;

public class HeaderWatchedFreePullListView extends PullListView {

	public HeaderWatchedFreePullListView(Context context) {
		super(context);
	}

	public HeaderWatchedFreePullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderWatchedFreePullListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected CusListView createRefreshableView(Context context, AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(context);
		HeaderWatchedFreeListView view = (HeaderWatchedFreeListView) inflater.inflate(
				R.layout.common_headerwatched_free_listview, null);
		mListView = view;
		// On this list type, setOnScrollListener only stores the wrapper as the extra listener and
		// does not install it directly.
		mListView.setOnScrollListener(this);
		return view;
	}

}
