package com.garsadex.pocket.uin.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.List;

/**
 * A paged list screen: title bar, a list that is pulled down to refresh (refresh) and
 * loads more at its end (loadMore, while setLoadEnabled(true)), and empty and error views.
 * Subclasses read their intent in parseIntent, build the title in initListeners, and call
 * requestLoadComplete when a load ends.
 */
public class ListBaseActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * An adapter over a list that builds each row in getItemView.
	 */
	public static abstract class AdapterBase<T> extends BaseAdapter {
		protected final Context context;
		protected final LayoutInflater inflater;
		protected final List<T> datas;

		protected AdapterBase(Context ctx, List<T> datas) {
			this.context = ctx;
			this.inflater = LayoutInflater.from(ctx);
			this.datas = datas;
		}

		@Override
		public int getCount() {
			return datas == null ? 0 : datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItemView(position, datas.get(position), convertView, parent, inflater);
		}

		public abstract View getItemView(int position, T item, View v, ViewGroup parent, LayoutInflater inflater);
	}

	protected TitleBar titleBar;
	protected ListView listView;
	private FrameLayout anchor;
	private SwipeRefreshLayout refreshLayout;
	private TextView footer;
	private TextView emptyView;
	private TextView errorView;
	private boolean loadEnabled;
	private boolean loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parseIntent(getIntent());
		int pad = (int) (16 * getResources().getDisplayMetrics().density);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		FrameLayout titleContainer = new FrameLayout(this);
		titleContainer.setId(R.id.title_container);
		root.addView(titleContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		anchor = new FrameLayout(this);
		refreshLayout = new SwipeRefreshLayout(this);
		listView = new ListView(this);
		footer = new TextView(this);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(pad, pad, pad, pad);
		footer.setText("…");
		footer.setVisibility(View.GONE);
		listView.addFooterView(footer, null, false);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (loadEnabled && !loading && visibleItemCount > 0 && totalItemCount > listView.getFooterViewsCount()
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					loading = true;
					footer.setVisibility(View.VISIBLE);
					loadMore();
				}
			}
		});
		refreshLayout.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loading = true;
				refresh();
			}
		});
		anchor.addView(refreshLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		emptyView = new TextView(this);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setPadding(pad, pad, pad, pad);
		emptyView.setVisibility(View.GONE);
		anchor.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		errorView = new TextView(this);
		errorView.setGravity(Gravity.CENTER);
		errorView.setPadding(pad, pad, pad, pad);
		errorView.setText(R.string.load_failed_tap_retry);
		errorView.setVisibility(View.GONE);
		anchor.addView(errorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		root.addView(anchor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
		initListeners();
	}

	/**
	 * Reads the screen's extras; runs before the views exist.
	 */
	public void parseIntent(Intent intent) {
	}

	/**
	 * Builds the title bar and hooks listeners; runs once the views exist.
	 */
	public void initListeners() {
	}

	/**
	 * The pull-down refresh; the subclass reloads and calls requestLoadComplete.
	 */
	public void refresh() {
		requestLoadComplete();
	}

	/**
	 * The next page when the list reaches its end; the subclass calls requestLoadComplete.
	 */
	public void loadMore() {
		requestLoadComplete();
	}

	/**
	 * Ends the running refresh or load-more; may be called from any thread.
	 */
	public void requestLoadComplete() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loading = false;
				footer.setVisibility(View.GONE);
				refreshLayout.setRefreshing(false);
			}
		});
	}

	public void setLoadEnabled(boolean enabled) {
		this.loadEnabled = enabled;
	}

	public void setListAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
	}

	public void fillNoMoreDataText(int resId) {
		emptyView.setText(resId);
	}

	public void setEmptyViewVisibility(int visibility) {
		emptyView.setVisibility(visibility);
	}

	public void setErrorViewVisibility(int visibility) {
		errorView.setVisibility(visibility);
	}

	public void setErrorViewClickListener(View.OnClickListener listener) {
		errorView.setOnClickListener(listener);
	}

	/**
	 * The dividers between rows.
	 */
	public void setSeparatorColor(int color) {
		listView.setDivider(new ColorDrawable(color));
		listView.setDividerHeight(1);
	}

	/**
	 * The load-more row under the last item.
	 */
	public void setListFooterColor(int color) {
		footer.setBackgroundColor(color);
	}

	/**
	 * The area behind the list, seen below the last row.
	 */
	public void setAnchorColor(int color) {
		anchor.setBackgroundColor(color);
	}

	/**
	 * The list's own background, seen under short lists.
	 */
	public void setBottomItemBgColor(int color) {
		listView.setBackgroundColor(color);
	}

	/**
	 * The area uncovered above the first row while pulling to refresh.
	 */
	public void setFlagForBottomItemColor(int color) {
		refreshLayout.setBackgroundColor(color);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		}
	}
}
