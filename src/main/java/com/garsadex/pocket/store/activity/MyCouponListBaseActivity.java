/*
 * Builds a coupon list screen in code: a fixed title bar above a frame that holds a
 * pull-to-refresh list and an error view that replaces it. Subclasses fetch pages and pass them in
 * through setListData for the first page and appendListData for later ones. listData keeps every
 * coupon received, while reloadList copies into shown only the valid ones, or all of them once the
 * footer is tapped. The adapter reads shown, so positions given to getItemView and getItemAt index
 * that filtered list. onCreate calls initCallbacks, initListView, onListReady and onEnterPage in
 * that order.
 */
package com.garsadex.pocket.store.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.store.entity.Coupon;
import com.garsadex.pocket.uin.common.PullListView;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券列表的基础界面：下拉刷新、滚动到底加载下一页、加载失败的重试。
 * 先只显示可用的优惠券，点击列表底部（getShowInvalidText）后也显示已失效的。
 */
public abstract class MyCouponListBaseActivity extends BaseImageCacheActivity {

	/** 列表控件；startLoading 显示"正在加载"，第一页到之前不加载下一页 */
	public static class RefreshListView extends PullListView {
		public RefreshListView(Context context) {
			super(context);
		}

		@Override
		public void startLoading() {
			super.startLoading();
		}
	}

	protected RefreshListView refreshListView;

	/**
	 * Every coupon received, in arrival order; appended pages are not deduplicated.
	 */
	private final List<Coupon> listData = new ArrayList<Coupon>();
	/**
	 * The part of listData the adapter shows; only reloadList rebuilds it.
	 */
	private final List<Coupon> shown = new ArrayList<Coupon>();
	/**
	 * Set by the first setListData; until then a pull-up only stops its indicator instead of
	 * loading a next page.
	 */
	private boolean firstPageLoaded;
	/**
	 * Once true it stays true while the activity lives, so invalid coupons keep showing after
	 * later reloads.
	 */
	private boolean showInvalid;
	private TextView footerView;
	private TextView errorView;
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setText(R.string.store_my_coupons);
		root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
		FrameLayout content = new FrameLayout(this);
		// Zero height with weight 1 makes the content frame take all the height left below the
		// 48dp title.
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		refreshListView = new RefreshListView(this);
		content.addView(refreshListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		errorView = new TextView(this);
		errorView.setGravity(Gravity.CENTER);
		errorView.setText(R.string.store_coupon_load_failed);
		errorView.setVisibility(View.GONE);
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry hides the error view, which brings the list back, and starts again from
				// the first page.
				setErrorVisible(false);
				loadFirstPage();
			}
		});
		content.addView(errorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);

		initCallbacks();
		initListView();
		onListReady();
		onEnterPage();
	}

	/**
	 * Converts dp to pixels, rounded to the nearest pixel: at density 1.5, dp(12) = 12 × 1.5 + 0.5
	 * = 18.5, cast to 18.
	 */
	private int dp(int v) {
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	protected void initCallbacks() {
	}

	protected void initListView() {
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return shown.size();
			}

			@Override
			public Object getItem(int position) {
				return shown.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getItemView(position, convertView, parent, LayoutInflater.from(MyCouponListBaseActivity.this));
			}
		};
		footerView = new TextView(this);
		footerView.setGravity(Gravity.CENTER);
		footerView.setPadding(0, dp(12), 0, dp(12));
		footerView.setText(getShowInvalidText());
		footerView.setVisibility(View.GONE);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInvalid = true;
				footerView.setVisibility(View.GONE);
				reloadList();
			}
		});
		// The footer is added before setAdapter, which older ListView versions require.
		refreshListView.getRefreshableView().addFooterView(footerView);
		refreshListView.getRefreshableView().setAdapter(adapter);
		refreshListView.setPullRefreshEnabled(true);
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<android.widget.ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<android.widget.ListView> view) {
				onPullRefresh();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<android.widget.ListView> view) {
				if (firstPageLoaded) {
					loadNextPage();
				} else {
					// Finishing at once keeps the pull-up indicator from spinning when there is no
					// first page to continue.
					onLoadMoreComplete();
				}
			}
		});
	}

	/** 列表底部"显示已失效的优惠券"的文字 */
	protected abstract String getShowInvalidText();

	protected void onListReady() {
	}

	protected void onEnterPage() {
	}

	protected void onPullRefresh() {
	}

	protected abstract void loadFirstPage();

	protected abstract void loadNextPage();

	protected abstract View getItemView(int pos, View convertView, ViewGroup parent, LayoutInflater inflater);

	/** 显示出来的第 pos 张优惠券 */
	protected Coupon getItemAt(int pos) {
		return shown.get(pos);
	}

	/** 已取到的全部优惠券（含已失效的） */
	protected List<Coupon> getListData() {
		return listData;
	}

	/**
	 * Copies the coupons into listData, so later changes to the caller's list do not show up here.
	 */
	protected void setListData(List<Coupon> coupons) {
		firstPageLoaded = true;
		listData.clear();
		listData.addAll(coupons);
		reloadList();
	}

	protected void appendListData(List<Coupon> coupons) {
		listData.addAll(coupons);
		reloadList();
	}

	/** 取到的一页为空时没有下一页 */
	protected void updateLoadMore(List<Coupon> page, boolean firstPage) {
		// Only whether the page is empty decides: a page with one coupon gives true, and a null or
		// empty page gives false whether or not it is the first.
		setHasMore(page != null && !page.isEmpty());
	}

	protected void setHasMore(boolean hasMore) {
		refreshListView.setHasMoreData(hasMore);
	}

	/** 有已失效的优惠券且还没显示时，列表底部才显示"显示已失效的优惠券" */
	protected void setFooterVisible(boolean visible) {
		// Scans listData rather than shown, because the hidden invalid coupons are exactly what
		// the footer would reveal.
		boolean hasInvalid = false;
		for (Coupon c : listData) {
			if (!c.isValid()) {
				hasInvalid = true;
			}
		}
		footerView.setVisibility(visible && hasInvalid && !showInvalid ? View.VISIBLE : View.GONE);
	}

	protected void setErrorVisible(boolean visible) {
		// The error view and the list are shown one at a time, never both.
		errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
		refreshListView.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	protected void onRefreshComplete() {
		refreshListView.onPullDownRefreshComplete();
	}

	protected void onLoadMoreComplete() {
		refreshListView.onPullUpRefreshComplete();
	}

	protected void showLoading() {
		showLoading(R.string.store_loading);
	}

	protected void reloadList() {
		shown.clear();
		for (Coupon c : listData) {
			// Example: listData [valid A, invalid B] shows [A] until the footer sets showInvalid,
			// then [A, B].
			if (showInvalid || c.isValid()) {
				shown.add(c);
			}
		}
		// adapter is null until initListView runs, so data set from initCallbacks only fills the
		// lists.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
