package com.garsadex.pocket.uin.common;

import android.view.View;

import com.garsadex.natgas.R;

import com.uilib.pullrefresh.ui.PullToRefreshBase;

/**
 * A screen whose content can be pulled down to refresh and, where enabled, pulled up to load
 * more. After the content is inflated it runs initContent and findViews; once the intent is parsed
 * and the title bar made, initComponents, initData and setupAdapter;
 * setupPullRefresh joins the pull view to onPullRefresh and onPullLoadMore.
 */
public abstract class RefreshActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<PullToRefreshBase> {

	/** The view that is pulled. */
	protected abstract PullToRefreshBase getPullView();

	/** Whether the top container floats over the content (list screens). */
	protected boolean usesFloatingHeader() {
		return false;
	}

	@Override
	protected void onContentInflated(View root) {
		super.onContentInflated(root);
		initContent(root);
		findViews();
	}

	/**
	 * The data side runs once the intent is parsed and the title bar exists: initComponents,
	 * initData, then setupAdapter.
	 */
	@Override
	protected void initListeners() {
		super.initListeners();
		initComponents();
		initData();
		setupAdapter();
	}

	protected void initContent(View contentLayout) {
	}

	/** Creates the helpers (services, controllers) that the views and the adapter use. */
	protected void initComponents() {
	}

	/** Prepares the data sources before the adapter is set up. */
	protected void initData() {
	}

	protected void findViews() {
	}

	protected void setupAdapter() {
	}

	protected boolean isPullRefreshEnabled() {
		return true;
	}

	@SuppressWarnings("unchecked")
	protected void setupPullRefresh(PullToRefreshBase pullView) {
		if (pullView == null) {
			return;
		}
		pullView.setPullRefreshEnabled(isPullRefreshEnabled());
		pullView.setOnRefreshListener(this);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<PullToRefreshBase> pullView) {
		onPullRefresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<PullToRefreshBase> pullView) {
		onPullLoadMore();
	}

	/** Loads the content again from the start. */
	protected void onPullRefresh() {
	}

	/** Loads the next page. */
	protected void onPullLoadMore() {
	}

	/** Shows the loading dialog with the default text. */
	public void showLoading() {
		showLoading(getString(R.string.loading));
	}

	public boolean isRefreshing() {
		PullToRefreshBase pullView = getPullView();
		return pullView != null && pullView.isPullRefreshing();
	}

	/** Ends the pull-down refresh that is showing. */
	public void onRefreshComplete() {
		PullToRefreshBase pullView = getPullView();
		if (pullView != null) {
			pullView.onPullDownRefreshComplete();
		}
	}

	/** Ends the pull-up load that is showing. */
	public void onLoadMoreComplete() {
		PullToRefreshBase pullView = getPullView();
		if (pullView != null) {
			pullView.onPullUpRefreshComplete();
		}
	}

	/** The "no data" text as a string resource; 0 or less keeps the default text. */
	protected int getEmptyTextId() {
		return 0;
	}

	@Override
	protected String getEmptyText() {
		int resId = getEmptyTextId();
		return resId > 0 ? getString(resId) : super.getEmptyText();
	}

	/** Shows or hides the "no data" text over the content. */
	protected void showEmptyTip(boolean show) {
		setEmptyViewVisible(show);
	}
}
