/*
 * Base screen for a paged list of attendance records. onCreate sets the layout, the inflater and
 * the current calendar year, then hands off to the subclass's initAndLoadFirstPage. initViews sets
 * up a list that loads only when pulled up, which calls the subclass's loadMore. Records live in
 * the activity-level records list, which the inner RecordAdapter reads and appends to. Each row
 * view comes from the subclass's getRecordView.
 */
package com.garsadex.pocket.workattendance.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.CusListView;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.DateUtils;
import com.uilib.pullrefresh.ui.PullToRefreshBase;
import com.uilib.pullrefresh.ui.PullToRefreshBase.OnRefreshListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 考勤记录列表页面基类
 */
public abstract class BaseRecordActivity extends BaseFragmentActivity implements OnClickListener, OnItemClickListener {
	// ====================View=====================
	protected LayoutInflater inflater;

	// / view
	protected TitleBar titleBar;// 标题栏
	protected PullListView pullListView;// 上拉加载列表
	protected CusListView listView;// 数据列表
	protected TextView tryLoadView;// 尝试加载TextView
	protected RecordAdapter adapter;// 适配器

	// ====================Data=====================
	protected int year;
	/**
	 * Backing store for the adapter. RecordAdapter keeps no list of its own, so subclasses reading
	 * records and the adapter always see the same entries.
	 */
	protected List<Object> records = new ArrayList<Object>();
	protected Handler handler = new Handler();

	/**
	 * A subclass sets this before a page request and clears it when the request ends, so a second
	 * pull-up during a request is ignored.
	 */
	protected boolean loading = false;
	/**
	 * Estimated server clock in milliseconds: a stored offset plus local time. It is computed once
	 * in initViews and never refreshed afterwards.
	 */
	protected long serverTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_attendance_record);
		inflater = LayoutInflater.from(this);
		Calendar calendar = Calendar.getInstance();
		// Calendar year at creation time. Subclasses compare each record's year with it to decide
		// whether to print the year.
		year = calendar.get(Calendar.YEAR);
		// Called last so the layout and inflater already exist when the subclass sets up views and
		// starts loading.
		initAndLoadFirstPage();
	}

	protected abstract void initAndLoadFirstPage();

	protected void initViews() {
		// 服务器时间偏差 + 本地时间
		serverTime = MoaApplication.getInstance().getPreferences().getLong("server_time_tick_range") + System.currentTimeMillis();

		pullListView = (PullListView) findViewById(R.id.pull);
		listView = (CusListView) pullListView.getRefreshableView();
		// Only pull-up loading is on. Pull-down refresh and loading on scroll are off, so new
		// pages arrive only through onPullUpToRefresh below.
		pullListView.setPullRefreshEnabled(false);
		pullListView.setPullLoadEnabled(true);
		pullListView.setScrollLoadEnabled(false);
		adapter = new RecordAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		tryLoadView = (TextView) findViewById(R.id.try_load);
		tryLoadView.setOnClickListener(this);
		pullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Paging is delegated entirely to the subclass. Any in-flight guard is the
				// subclass's job.
				loadMore();
			}
		});
	}

	protected abstract void loadMore();

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Turns the record's date value into milliseconds with DateUtils.toMillis, then formats it
	 * with the month_format resource. Subclasses compare these strings between rows to detect a
	 * month change.
	 */
	protected String formatMonth(long date) {
		String month = DateUtils.format(DateUtils.toMillis(date), getString(R.string.month_format));
		return month;
	}

	protected String formatYearMonth(long date) {
		String month = DateUtils.format(DateUtils.toMillis(date), getString(R.string.year_month));
		return month;
	}

	/**
	 * 创建列表项视图
	 */
	public abstract View getRecordView(int position, View convertView, ViewGroup parent);

	// ==========================Holder=========================
	protected class ViewHolder {
		public TextImageNormalForm dateView;
		public RelativeLayout monthLayout;
		public TextView monthText;
	}

	protected class RecordAdapter extends BaseAdapter {
		public RecordAdapter(Context context) {
		}

		/**
		 * A null list is ignored. The caller still has to call notifyDataSetChanged for the list
		 * to redraw.
		 */
		public void appendRecords(List<Object> list) {
			if (list != null) {
				records.addAll(list);
			}
		}

		@Override
		public int getCount() {
			return records == null ? 0 : records.size();
		}

		public List<Object> getRecords() {
			return records;
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across changes to the list.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Row creation is delegated to the activity, so each subclass decides the row layout.
			return getRecordView(position, convertView, parent);
		}
	}

}
