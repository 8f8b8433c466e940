/*
 * Base for paged statistics lists. onCreate builds the screen and starts loadData; subclasses
 * supply the headers, adapter, title bar and the loading of pages. Scrolling to the bottom calls
 * loadNextPage, and the retry view clears the items and reloads from scratch. items is the one
 * list shared with the subclass adapter, changed through methods that notify it.
 */
package com.garsadex.pocket.workreport.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.uin.common.PullListView;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

/**
 * 统计详情基类
 */
public abstract class WrkReportBaseStatListActivity<T> extends BaseImageCacheActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener {
	protected com.garsadex.pocket.ui.common.TitleBar titleBar;

	protected PullListView pullListView;
	protected ListView listView;
	private BaseAdapter adapter;
	private List<View> headerViews;
	protected View retryView;

	/** 开始时间 */
	protected long startTime;

	/**
	 * Change only through setItems, appendItems or clearItems, which call notifyDataSetChanged
	 * after changing the list.
	 */
	protected List<T> items = new ArrayList<T>();

	public String pageName;// 统计页面名

	/**
	 * Order matters: readExtras reads the extras that initTitleBar uses. initListView
	 * creates the adapter and list before loadData, whose callbacks use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageName = getClass().getSimpleName();
		setContentView(R.layout.activity_wrkreport_base_stat);

		readExtras();
		initTitleBar();
		initListView();

		showLoading("");
		loadData();
	}

	@Override
	public void showLoading(String tips) {
		// The list is hidden via runOnUiThread, so this can be called from any thread; the base
		// loading UI follows.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pullListView.setVisibility(View.GONE);
			}
		});
		super.showLoading(tips);
	}

	protected void readExtras() {
		Intent intent = getIntent();
		// A missing start time becomes 0.
		startTime = intent.getLongExtra("extra_start_time", 0);
	}

	protected void initListView() {
		retryView = findViewById(R.id.tv_touch_to_retry);
		retryView.setOnClickListener(this);

		pullListView = (PullListView) findViewById(R.id.list_view);
		listView = pullListView.getRefreshableView();
		pullListView.setOnRefreshListener(this);
		// Only scroll-to-bottom loading is enabled, which is why onPullDownToRefresh is empty.
		pullListView.setPullRefreshEnabled(false);
		pullListView.setScrollLoadEnabled(true);
		pullListView.setPullLoadEnabled(false);

		headerViews = createHeaderViews();
		if (headerViews != null && headerViews.size() > 0) {
			for (View v : headerViews) {
				// Headers are added before setAdapter, which older Android versions require, and
				// they are not selectable, so clicks reach only data rows.
				listView.addHeaderView(v, null, false);
			}
		}

		adapter = createAdapter();
		listView.setAdapter(adapter);
	}

	protected void showRetryView() {
		retryView.setVisibility(View.VISIBLE);
	}

	protected void hideRetryView() {
		retryView.setVisibility(View.GONE);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		loadNextPage();
	}

	protected void showContent() {
		dismissLoadingDialog();
		if (headerViews != null) {
			for (View v : headerViews) {
				v.setVisibility(View.VISIBLE);
			}
		}
		pullListView.setVisibility(View.VISIBLE);
	}

	protected void onLoadFailed(int errCode) {
		dismissLoadingDialog();
		showRetryView();
	}

	protected void setHasMore(boolean hasMore) {
		// The pull-up spinner is ended before the flag is set, for both true and false.
		pullListView.onPullUpRefreshComplete();
		pullListView.setHasMoreData(hasMore);
	}

	/**
	 * Ends the pull-up spinner but leaves the has-more flag as it was.
	 */
	protected void showError(int errCode) {
		ErrorHandler eh = new ErrorHandler();
		eh.showError(this, errCode);
		pullListView.onPullUpRefreshComplete();
	}

	protected void clearItems() {
		items.clear();
		adapter.notifyDataSetChanged();
	}

	protected void setItems(List<T> items) {
		this.items.clear();
		this.items.addAll(items);
		adapter.notifyDataSetChanged();
	}

	protected void appendItems(List<T> items) {
		this.items.addAll(items);
		adapter.notifyDataSetChanged();
	}

	protected List<T> getItems() {
		return items;
	}

	private void retry() {
		// Clears rows and shows loading before loadData, so old rows do not stay on screen under
		// the reload.
		hideRetryView();
		clearItems();
		showLoading("");
		loadData();
	}

	@Override
	public void onClick(View v) {
		// The title-bar ids come from the TitleBar built with this activity as its listener; the
		// third case is the retry view.
		switch (v.getId()) {
		case R.id.view_title_left: {
			onLeftClick();
			break;
		}
		case R.id.view_title_right: {
			onRightClick();
			break;
		}
		case R.id.tv_touch_to_retry: {
			retry();
			break;
		}
		}
	}

	/** 创建头部视图集合 */
	protected abstract List<View> createHeaderViews();

	/** 创建适配器 */
	protected abstract BaseAdapter createAdapter();

	/** 初始化标题栏 */
	protected abstract void initTitleBar();

	/** 加载数据 */
	protected abstract void loadData();

	/** 加载下一页 */
	protected abstract void loadNextPage();

	/** 点击标题栏左侧按钮 */
	protected abstract void onLeftClick();

	/** 点击标题栏右侧按钮 */
	protected abstract void onRightClick();
}
