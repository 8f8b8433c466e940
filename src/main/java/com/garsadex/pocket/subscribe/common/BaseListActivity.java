/*
 * Base list screen that sets the layout from getLayoutId, builds the title bar, and then creates a
 * ListController. That controller gets this activity as its callbacks and item-click listener.
 * Pull-down calls onRefreshData and pull-up calls loadMore. These hooks, along with loadData,
 * createHeaderView, createAdapter and onItemClick, do nothing or return null here, so subclasses
 * supply the real behavior. setContentView runs first so the layout exists before the title bar
 * and the controller are built.
 */
package com.garsadex.pocket.subscribe.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.subscribe.controller.ListController;
import com.garsadex.pocket.ui.common.TitleBar;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

public class BaseListActivity extends BaseImageCacheActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ListController.ListCallbacks {
	protected TitleBar titleBar;
	public ListController listController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		initTitleBar();
		listController = new ListController(this);
		listController.setOnItemClickListener(this);

		this.listController.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				onRefreshData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				loadMore();
			}

		});
	}

	public int getLayoutId() {
		return R.layout.activity_cus_analysis;
	}

	public ListController getListController() {
		return listController;
	}

	public TitleBar getTitleBar() {
		return titleBar;
	}

	public void onRefreshData() {

	}

	public void loadMore() {

	}

	/**
	 * listController is null until onCreate has run, so the refresh is skipped before then.
	 */
	public void refreshList() {
		if (this.listController != null) {
			this.listController.refresh();
		}
	}

	public void initTitleBar() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.title_null, this,
				ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker,
				ImageButton.class, R.drawable.setting_common,
				TextView.class, R.string.title_null);
	}

	@Override
	public void onClick(View v) {
		// Only the left title button is handled, and it closes the screen. Other clicks, including
		// the right settings button, fall through unhandled.
		switch (v.getId()) {
		case R.id.view_title_left:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void loadData() {
	}

	@Override
	public View createHeaderView(LayoutInflater inflater, ViewGroup container) {
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public BaseAdapter createAdapter() {
		return null;
	}

}
