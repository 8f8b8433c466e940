/*
 * Sets up a titled pull-to-refresh list with a letter bar beside it, and lets subclasses learn
 * when a list was last refreshed. onCreate inflates the layout and points the letter bar at the
 * inner list. onPostCreate then applies showLetterBar. LocalQueryTask reads and overwrites a
 * per-list time in the app preferences off the UI thread, and hands the earlier value to
 * onDataRefreshed.
 */
package com.garsadex.pocket.uin.common.sections;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.garsadex.moalib.SideBar;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.LoadingSaveActivity;
import com.garsadex.pocket.customer.adapter.CustomerListAdapter;
import com.garsadex.pocket.datarefresh.pojo.DataRefresh;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.FloatingFreeListView;
import com.garsadex.pocket.uin.common.FloatingFreePullListView;

/**
 * 带字母索引条的下拉刷新列表界面基类：标题栏、可悬浮表头的列表(pullListView/listView)、
 * 右侧字母条(showLetterBar, 点字母跳到该字母的第一行)、空数据与加载失败提示(txt_no_data/txt_null_fresh)、
 * 盖在列表上的容器(fl_content)和列表上方的筛选条容器(fl_for_filterbar)。
 * 子类在onCreate里建adapter并设给listView; LocalQueryTask按动作码取列表上次刷新的时间, 交给onDataRefreshed。
 */
public class BaseListLetterActivity extends LoadingSaveActivity implements View.OnClickListener {

	/**
	 * The action code is appended to this prefix, so each list has its own key; action code 5
	 * gives "list_refresh_time_5".
	 */
	private static final String KEY_LIST_REFRESH = "list_refresh_time_";

	protected TitleBar titleBar;
	protected LayoutInflater inflater;
	protected FloatingFreePullListView pullListView;
	protected FloatingFreeListView listView;
	protected CustomerListAdapter adapter;
	/**
	 * 是否显示右侧字母条; 子类在onCreate里(super.onCreate之后)改, 界面建完时生效
	 */
	protected boolean showLetterBar = true;

	private SideBar letterBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_letter_sections);
		inflater = LayoutInflater.from(this);
		pullListView = (FloatingFreePullListView) findViewById(R.id.list_view);
		// The inner list is what subclasses give their adapter to, and what the letter bar
		// scrolls; the pull view only wraps it.
		listView = pullListView.getRefreshableView();
		letterBar = (SideBar) findViewById(R.id.sideBar);
		letterBar.setHead(false);
		letterBar.setListView(listView);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// This is applied here rather than in onCreate, so a value a subclass sets after calling
		// super.onCreate is already in place.
		letterBar.setVisibility(showLetterBar ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Only the title's left view is handled; every other click is ignored here.
		if (v.getId() == R.id.view_title_left) {
			finish();
		}
	}

	/**
	 * LocalQueryTask取到列表上次刷新的记录后在界面线程调用; 从未刷新过时refresh为null
	 */
	public void onDataRefreshed(DataRefresh refresh) {
	}

	/**
	 * 按动作码(execute的第一个参数)取该列表上次刷新的时间, 并把这次记为最近一次刷新; 结果交给onDataRefreshed
	 */
	public class LocalQueryTask extends AsyncTask<Integer, Void, DataRefresh> {

		@Override
		protected DataRefresh doInBackground(Integer... actionCodes) {
			// Without an action code nothing is read or saved, and the callback receives null.
			if (actionCodes == null || actionCodes.length == 0 || actionCodes[0] == null) {
				return null;
			}
			String key = KEY_LIST_REFRESH + actionCodes[0];
			// The old time is read before the current time is saved, so the result is the previous
			// refresh. With 1000 stored and the clock at 2000, it returns 1000 and stores 2000;
			// swapping the two calls would always report about now.
			long last = MoaApplication.getInstance().getPreferences().getLong(key);
			MoaApplication.getInstance().getPreferences().saveLong(key, System.currentTimeMillis());
			// A time of 0 or less is not reported, but the new time has already been saved above.
			if (last <= 0) {
				return null;
			}
			DataRefresh refresh = new DataRefresh();
			refresh.updatedTime = last;
			return refresh;
		}

		@Override
		protected void onPostExecute(DataRefresh refresh) {
			// onPostExecute runs on the UI thread; it stops here so subclasses never touch views
			// of an activity that is closing.
			if (isFinishing() || isActivityDestroyed()) {
				return;
			}
			onDataRefreshed(refresh);
		}
	}
}
