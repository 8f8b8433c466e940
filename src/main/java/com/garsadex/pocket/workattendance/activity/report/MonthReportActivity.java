/*
 * Shows a paged list of per-person monthly attendance reports for one attendance (serverId) and
 * one month (date), both taken from the launching intent, and opens a personal report screen when
 * a row is tapped. onCreate reads the fromRecord flag, builds the views and starts the first load.
 * Later pages load only when the user pulls up. Each request uses the personId of the last row
 * currently held as its cursor. The callback returns to the UI thread, closes the loading dialog,
 * then either shows a retry or empty text or appends rows to the adapter, whose list is kept
 * sorted.
 */
package com.garsadex.pocket.workattendance.activity.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.CusListView;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceRecordActivity;
import com.garsadex.pocket.workattendance.net.WaPersonReportRsp;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 月报功能界面
 */
public class MonthReportActivity extends BaseImageCacheActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Read from the extraDeleted extra and passed unchanged both to the loader and to
	 * PersonalReportActivity.
	 */
	private boolean fromRecord = false;

	/** 标题栏 */
	protected TitleBar titleBar;

	/** 列表视图 */
	protected PullListView pullListView;

	/** 内部自定义视图 */
	protected CusListView listView;

	/** 获取异常提示 */
	protected TextView tryLoadText;

	/** 列表视图的适配器 */
	protected ReportAdapter adapter;

	/** 请求参数：日期和服务器ID */
	private long date;

	private long serverId;

	/** 顶部需要显示的日期 */
	private TextView dayTimeText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance_month_report);
		// Must be read before loadData runs, because loadData passes it as the last request
		// argument.
		fromRecord = getIntent().getBooleanExtra(WorkAttendanceRecordActivity.extraDeleted, false);
		initViews();
		showLoading(R.string.load_data);
		loadData();
	}

	// 查找对应的view和设置响应监听等。
	private void initViews() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.attendance_month_report, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
		pullListView = (PullListView) findViewById(R.id.pull);
		listView = (CusListView) pullListView.getRefreshableView();
		// Only pull-up loading is active. Pull-down is a no-op and loading on scroll is off, so
		// each next page needs an explicit pull.
		pullListView.setPullRefreshEnabled(false);// 禁用下拉刷新
		pullListView.setPullLoadEnabled(true);
		pullListView.setScrollLoadEnabled(false);

		adapter = new ReportAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		tryLoadText = (TextView) findViewById(R.id.try_load);
		tryLoadText.setOnClickListener(this);

		dayTimeText = (TextView) findViewById(R.id.day_time);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// do nothing
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}

		});

		// Falls back to -1 when an extra is missing. Both values are set before onCreate calls
		// loadData, which sends them with every page request.
		date = getIntent().getLongExtra("date", -1l);
		serverId = getIntent().getLongExtra("serverid", -1l);

		// The header shows only year and month. The value goes through DateUtils.toMillis before
		// it is formatted.
		String dayTime = DateUtils.format(DateUtils.toMillis(date), getString(R.string.year_month));
		dayTimeText.setText(dayTime);

	}

	/** 载入数据 */
	private void loadData() {
		// 以当前列表最后一项的人员ID作为分页参数
		if (adapter != null) {
			// The cursor is 0 for the first page; after that it is the personId of the last row,
			// taken after addItems has re-sorted the list. Example: held rows with personIds 3, 7
			// and 12 make the next request use 12.
			long personId = adapter.items.size() == 0 ? 0 : adapter.items.get(adapter.getCount() - 1).personId;
			AttendanceRecordUtils.loadMonthReports(new ResultCallback() {

				@Override
				public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
					// Ignores late results once the screen is finishing or destroyed, so the views
					// of a dead activity are never touched.
					if (isFinishing() || isActivityDestroyed()) {
						return;
					}
					AndroidUtils.runOnUiThread(MonthReportActivity.this, new Runnable() {

						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							// 关掉等待提示框
							dismissLoadingDialog();
							// 表示载入数据已经完成
							pullListView.onPullUpRefreshComplete();
							// The retry text replaces the list only when nothing has loaded yet;
							// rows already shown stay visible. The toast needs a non-null result
							// to read errorCode.
							if (result == null || result.isError) {
								if (adapter.items.size() == 0) {
									tryLoadText.setVisibility(View.VISIBLE);
									tryLoadText.setText(R.string.touch_the_screen_to_retry);
									tryLoadText.setEnabled(true);
									pullListView.setVisibility(View.GONE);
								}
								// 提示失败原因
								if (result != null) {
									showToast(new ErrorHandler().getErrorMessage(MonthReportActivity.this, result.errorCode));
								}
							} else {
								// 显示数据
								List<WaPersonReportRsp> list = (List<WaPersonReportRsp>) result.list;
								// A null list is handled as an empty page, so the checks below and
								// addItems always get a list.
								if (list == null) {
									list = new ArrayList<WaPersonReportRsp>();
								}
								// An empty first page shows a disabled no-data text, so tapping it
								// does not retry.
								if (list.size() == 0 && adapter.items.size() == 0) {
									tryLoadText.setVisibility(View.VISIBLE);
									tryLoadText.setText(R.string.no_month_date);
									tryLoadText.setEnabled(false);
									pullListView.setVisibility(View.GONE);
								}
								if (list.size() > 0) {
									tryLoadText.setVisibility(View.GONE);
									pullListView.setVisibility(View.VISIBLE);
								}
								// 20 is the page size passed to the loader. Example: 13 rows means
								// this was the last page, so pull-up is switched off; exactly 20
								// rows leaves it on, even if the next page turns out empty.
								if (list.size() < 20) {// 没有更多的数据
									pullListView.setHasMoreData(false);
									pullListView.setPullLoadEnabled(false);
								}
								adapter.addItems(list);
							}
						}

					});

				}

			}, serverId, date, personId, 20, fromRecord);
		}
	}

	// 绑定的事件
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.view_title_left:// 返回监听
			finish();
			break;
		// Retry reruns loadData with the same cursor, which is 0 while the list is empty.
		case R.id.try_load:
			showLoading(R.string.load_data);
			tryLoadText.setVisibility(View.GONE);
			loadData();
			break;
		default:
			break;
		}
	}

	// 列表的Item点击跳转
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores positions that have no row in items.
		if (adapter.items.size() > position) {
			Intent intent = new Intent(MonthReportActivity.this, PersonalReportActivity.class);
			// Passing the row itself lets PersonalReportActivity show it directly, because that
			// screen sends a request only when this extra is null.
			intent.putExtra("month_report", (Parcelable) adapter.items.get(position));
			intent.putExtra("date", date);
			intent.putExtra(WorkAttendanceRecordActivity.extraDeleted, fromRecord);
			intent.putExtra("serverid", serverId);
			intent.putExtra("pid", adapter.items.get(position).personId);
			startActivity(intent);
		}
	}

	/**
	 * Holds every page loaded so far. getItem returns null and getItemId returns 0, so callers
	 * read items directly.
	 */
	private class ReportAdapter extends BaseAdapter {

		private List<WaPersonReportRsp> items = new ArrayList<WaPersonReportRsp>();

		private LayoutInflater inflater;

		public ReportAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Appends the page, then re-sorts the whole list by the natural order of
		 * WaPersonReportRsp. A null list changes nothing.
		 */
		public void addItems(List<WaPersonReportRsp> items) {
			if (items != null) {
				this.items.addAll(items);
				// 从小到大排序
				Collections.sort(this.items);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.month_report_item, null);
				holder.headImage = (ImageView) convertView.findViewById(R.id.contact_item_head);
				holder.nameText = (TextView) convertView.findViewById(R.id.contact_item_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Rows with no contact get their name, image and tag cleared, so a recycled view shows
			// no stale data.
			Contact contact = items.get(position).contact;
			if (contact != null) {
				PictureInfo info = PictureInfo.newContactSmall(contact.getThumbLabel());
				imageWorker.loadImage(info, contact.name, holder.headImage);
				holder.nameText.setText(contact.getName());
				// The listener reads the contact id from the tag when clicked. A recycled view
				// therefore opens the contact it is bound to now, and a cleared tag makes the
				// click do nothing.
				holder.headImage.setTag(contact.serverId);
				holder.headImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Object obj = v.getTag();
						if (obj != null && obj instanceof Long) {
							IntentLauncher.startPersonDetail(v.getContext(), (Long) obj);
						}
					}
				});
			} else {
				holder.nameText.setText("");
				holder.headImage.setImageDrawable(null);
				holder.headImage.setTag(null);
			}
			return convertView;
		}
	}

	class ViewHolder {

		private ImageView headImage;

		private TextView nameText;
	}
}
