/*
 * Shows a paged list of report periods (daily, weekly or monthly), each with a count of people,
 * and switches between the three types with a radio group whose last choice is saved in
 * preferences. Each switch either shows the in-memory list already cached for that type or asks
 * WrkReportService for a first page of 15. Pull-down reloads from the start, and pull-up passes
 * the last item's time to fetch the next page. A response that arrives after the selected type has
 * changed is dropped. In daily mode the adapter adds a month header wherever the month changes,
 * and tapping it opens a monthly stat page. A background permission lookup decides whether the
 * title bar's right item, which opens a hint screen, is shown.
 */
package com.garsadex.pocket.workreport.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.base.BaseListAdapter;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.service.LegWorkPermissionService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.mine.activity.UnPermissionModifyHintActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.FreePullListView;
import com.garsadex.pocket.uin.widget.banner.AdvertBanner;
import com.garsadex.pocket.utils.AsyncTaskHandle;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;
import com.garsadex.pocket.workreport.pojo.WrkReport.ReportType;
import com.garsadex.pocket.workreport.service.WrkReportService;
import com.garsadex.pocket.workreport.vo.ReportCountVo;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 查询向自己汇报了多少条工作报告列表，包含日报，周报，月报
 */
public class QueryReportCountActivity extends BaseUmengStatisActivity {

	private TitleBar titleBar;
	
	private RelativeLayout topLine;
	private FreePullListView listView;
	private RadioGroup reportTypeGroup;
	private TextView emptyRefreshView;
	private TextView noDataView;

	private CountAdapter adapter;

	/**
	 * Milliseconds added to the device clock to approximate server time. It must be loaded before
	 * initViews builds the adapter, because the adapter's constructor reads it.
	 */
	private long serverTimeOffset;
	/**
	 * Assigned in restoreReportType before any radio button is checked there, so the
	 * checked-change listener can already save to it.
	 */
	private SharePreferenceUtil prefs;
	
	/**
	 * Per-type copies of everything shown for that type. setReports refreshes the copy for the
	 * selected radio type, and switching back to a type with a non-empty copy shows it without a
	 * request.
	 */
	private List<ReportCountVo> dailyReports = new ArrayList<ReportCountVo>();
	private List<ReportCountVo> weeklyReports = new ArrayList<ReportCountVo>();
	private List<ReportCountVo> monthlyReports = new ArrayList<ReportCountVo>();

	/**
	 * Kept so finish can cancel a lookup that is still running.
	 */
	private AsyncTaskHandle<Void, Void, LegWorkPermission> permissionTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_query_report_count);

		loadServerTimeOffset();
		initTitleBar();
		initViews();
		bindListeners();
		restoreReportType();

		checkPermission();
		if(getClass().getSimpleName().equals("QueryReportCountActivity"))
			AdvertBanner.showListAdvert(this, listView.getRefreshableView(),
					adapter, "mylookworkreport");
	}

	private void loadServerTimeOffset() {
		serverTimeOffset = MoaApplication.getInstance().getPreferences().getLong("server_time_tick_range");
	}

	@Override
	public String getPageName() {
		return null;
	}

	private void restoreReportType() {
		prefs = MoaApplication.getInstance().getPreferences();
		// A missing value defaults to DAILY, and any stored name that matches none of the three
		// types also falls back to daily in the else branch.
		String lastReportType = prefs.getStringOrDefault("prefs_lastest_query_report_type", ReportType.DAILY.name());

		if(ReportType.DAILY.name().equals(lastReportType)) {
			adapter.setReportType(ReportType.DAILY);
			((RadioButton) reportTypeGroup.findViewById(R.id.rb_daily_report)).setChecked(true);

		} else if(ReportType.WEEKLY.name().equals(lastReportType)) {
			adapter.setReportType(ReportType.WEEKLY);
			((RadioButton) reportTypeGroup.findViewById(R.id.rb_weekly_report)).setChecked(true);

		} else if(ReportType.MONTHLY.name().equals(lastReportType)) {
			adapter.setReportType(ReportType.MONTHLY);
			((RadioButton) reportTypeGroup.findViewById(R.id.rb_monthly_report)).setChecked(true);

		} else {
			adapter.setReportType(ReportType.DAILY);
			((RadioButton) reportTypeGroup.findViewById(R.id.rb_daily_report)).setChecked(true);
		}
	}

	private void initTitleBar() {
		// The left image button closes the screen and the right text item opens the permission
		// hint; checkPermission later decides whether the right item stays visible.
		titleBar = TitleBar.createTitleWithListener(this, R.string.query_report_to_me, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.view_title_left:
					finish();
					break;

				case R.id.view_title_right:
					openPermissionHint();
					break;

				default:
					break;
				}
			}
		}, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class, R.string.want_more);

		((TextView) titleBar.getCenterTitleView()).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		((TextView) titleBar.getRightItem(0)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		titleBar.hideBottomLine();
	}

	private void initViews() {
		topLine = (RelativeLayout) findViewById(R.id.rl_top_line);
		listView = (FreePullListView) findViewById(R.id.listview);
		reportTypeGroup = (RadioGroup) findViewById(R.id.rb_radioGroup);
		emptyRefreshView = (TextView) findViewById(R.id.tv_empty_refresh);
		noDataView = (TextView) findViewById(R.id.tv_no_data);

		adapter = new CountAdapter();
		listView.getRefreshableView().setAdapter(adapter);
		listView.getRefreshableView().setSelector(new ColorDrawable(Color.WHITE));
		listView.setPullRefreshEnabled(true);
		listView.setPullLoadEnabled(true);
		listView.setScrollLoadEnabled(true);
	}

	private void bindListeners() {
		reportTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Acts only when the button for the reported id is checked. Each branch saves the
				// choice, clears the list and sets the adapter type before binding, so getView
				// inflates the matching layout. It then shows the cached list, or requests 15
				// items from start time 0 when that cache is empty.
				if(((RadioButton)group.findViewById(checkedId)).isChecked()) {
					switch(checkedId) {
					case R.id.rb_daily_report:
						prefs.saveString("prefs_lastest_query_report_type", ReportType.DAILY.name());
						
						adapter.clearReports();
						adapter.setReportType(ReportType.DAILY);
						if(dailyReports != null && dailyReports.size() > 0) {
							setViewVisibility(View.VISIBLE, View.GONE, View.GONE);
							adapter.setReports(dailyReports, false);
						} else {
							adapter.clearReports();
							loadReports(ReportType.DAILY, 15, 0, false);
						}
						break;

					case R.id.rb_weekly_report:
						prefs.saveString("prefs_lastest_query_report_type", ReportType.WEEKLY.name());
						
						adapter.clearReports();
						adapter.setReportType(ReportType.WEEKLY);
						if(weeklyReports != null && weeklyReports.size() > 0) {
							setViewVisibility(View.VISIBLE, View.GONE, View.GONE);
							adapter.setReports(weeklyReports, false);
						} else {
							adapter.clearReports();
							loadReports(ReportType.WEEKLY, 15, 0, false);
						}
						break;

					case R.id.rb_monthly_report:
						prefs.saveString("prefs_lastest_query_report_type", ReportType.MONTHLY.name());
						
						adapter.clearReports();
						adapter.setReportType(ReportType.MONTHLY);
						if(monthlyReports != null && monthlyReports.size() > 0) {
							setViewVisibility(View.VISIBLE, View.GONE, View.GONE);
							adapter.setReports(monthlyReports, false);
						} else {
							adapter.clearReports();
							loadReports(ReportType.MONTHLY, 15, 0, false);
						}
						break;
					}
				}
			}
		});

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down always reloads the first page and replaces the list, because
				// isLoadMore is false.
				loadReports(getSelectedReportType(), 15, 0, false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up continues from the time of the last shown item: if it is T, 15 items
				// from T are requested and appended. On an empty list the start is 0 but the
				// result is still appended.
				ReportCountVo lastReport = adapter.getLastReport();
				long startModifyTime = lastReport != null ? lastReport.time : 0l;
				loadReports(getSelectedReportType(), 15, startModifyTime, true);
			}
		});

		listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row's holder comes from the view tag. The report is marked read only in
				// memory after the detail page is launched, so the row turns gray when onRestart
				// redraws the list.
				ReportViewHolder holder = (ReportViewHolder) view.getTag();
				if(holder != null && holder.report != null) {
					AppLogger.info("", "jump to workReport-->" + holder.report);

					IntentLauncher.WorkReportNavigator.openWorkReportCheck(QueryReportCountActivity.this, holder.report.time, getSelectedReportType());
					holder.report.readStatus = ReportCountVo.ReadStatus.READ;
				}
			}
		});

		emptyRefreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadReports(getSelectedReportType(), 15, 0, false);
			}
		});
	}

	/**
	 * The no-data text is changed only when that view is being shown. If no type is selected, the
	 * previous text stays.
	 */
	private void setViewVisibility(int listVisibility, int emptyVisibility, int noDataVisibility) {
		listView.setVisibility(listVisibility);
		emptyRefreshView.setVisibility(emptyVisibility);
		noDataView.setVisibility(noDataVisibility);
		final ReportType reportType = getSelectedReportType();
		if (noDataVisibility != View.VISIBLE)
			return;
		if (reportType == ReportType.DAILY) {
			noDataView.setText(R.string.no_daily_report_data);
		} else if (reportType == ReportType.WEEKLY) {
			noDataView.setText(R.string.no_weekly_report_data);
		} else if (reportType == ReportType.MONTHLY) {
			noDataView.setText(R.string.no_monthly_report_data);
		}
	}

	private void openPermissionHint() {
		Intent intent = new Intent(this, UnPermissionModifyHintActivity.class);
		intent.putExtra("key_title", getString(R.string.apply_leg_wrk_look_record_title));
		intent.putExtra("key_content", getString(R.string.cur_look));
		intent.putExtra("key_btn", getString(R.string.apply_leg_wrk_look_record_btn));
		intent.putExtra("contact_action", 8);
		startActivity(intent);
	}

	/**
	 * Pull-up loading is re-enabled on every request, because an empty page turns it off. The
	 * spinner is shown only when the list is empty; during a pull gesture the list's own indicator
	 * is visible instead.
	 */
	private void loadReports(final ReportType reportType, int pageCount, long startDay, final boolean isLoadMore) {
		AppLogger.info("", "query work report count of cc, request params-->pageCount:15,reportType:" + reportType + ",startDay:" + startDay);

		listView.setPullLoadEnabled(true);
		listView.setScrollLoadEnabled(true);

		if(adapter.getCount() <= 0) {
			showLoading("");	//hack之,显示圆形无限滚动ProgressBar
			setViewVisibility(View.VISIBLE, View.GONE, View.GONE);
		}

		WrkReportService.queryReportCount(pageCount, reportType, startDay, new RequestSingleCallbackImpl() {

			@Override
			public void onSingleResult(ResultCallback.CallbackResult<?> result) {
				// Results are ignored once the activity is finishing or destroyed, or when there
				// is no result.
				if(isFinishing() || isActivityDestroyed() || result == null) {
					return;
				}

				// The user switched types while this request was pending, so only the indicators
				// are stopped. The adapter now holds the other type's list and must not be
				// overwritten.
				if(reportType != getSelectedReportType()) {
					dismissLoadingDialog();
					listView.onPullDownRefreshComplete();
					listView.onPullUpRefreshComplete();
					return;
				}

				AppLogger.info("", "query work report count of cc, reponse-->bError:" + result.isError + ",errorCode:" + result.errorCode);

				if(!result.isError) {
					List<ReportCountVo> reportList = (List<ReportCountVo>) result.data;
					AppLogger.info("", "query work report count of cc, reponse datas size-->" + (reportList == null ? 0 : reportList.size()));

					// With isLoadMore true the page is appended; otherwise it replaces the list.
					// Either way the cache for the selected type is updated.
					adapter.setReports(reportList, isLoadMore);

					//根据是否还有数据来判断，是否还允许上拉加载
					if(reportList == null || reportList.size() <= 0) {
						listView.setPullLoadEnabled(false);
						listView.setScrollLoadEnabled(false);
					}

					// Checked after merging, so an empty page that follows earlier pages still
					// shows the list and not the no-data text.
					if(adapter.getCount() <= 0) {
						setViewVisibility(View.VISIBLE, View.GONE, View.VISIBLE);
					} else {
						setViewVisibility(View.VISIBLE, View.GONE, View.GONE);
					}

				} else if(adapter.getCount() <= 0) {
					// On error the retry view replaces the list only when nothing is shown; items
					// already loaded stay visible.
					setViewVisibility(View.GONE, View.VISIBLE, View.GONE);
				}
				
				//hack之,关闭圆形无限滚动ProgressBar
				dismissLoadingDialog();

				// Both are completed because the request may have come from either gesture or from
				// neither.
				listView.onPullDownRefreshComplete();
				listView.onPullUpRefreshComplete();
			}
		});
	}

	private void checkPermission() {
		// Users holding PRVLG_MNG_WORKREPORT never see the right item. For others, the item is
		// hidden only when the first permission value equals 1. Values such as [0], an empty list
		// or a failed lookup (which returns null) leave it shown.
		if(!PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_WORKREPORT)) {
			permissionTask = new AsyncTaskHandle<Void, Void, LegWorkPermission>() {

				@Override
				protected LegWorkPermission doInBackground(Void... params) {
					LegWorkPermissionService service = LegWorkPermissionService.INSTANCE;
					try {
						return service.getPermission(MoaApplication.getInstance().getCurrentUserId(),
								LegWorkPermission.PermissionType.PERMISSION_WRK_REPORT);
					} catch (Exception e) {
						return null;
					}
				}

				@Override
				protected void onPostExecute(LegWorkPermission result) {
					if (result != null && result.permissionValues != null && result.permissionValues.size() > 0 && result.permissionValues.get(0) != null) {
						if (result.permissionValues.get(0).longValue() == 1l) {
							setRightButtonVisible(false);
						} else {
							setRightButtonVisible(true);
						}
					} else {
						setRightButtonVisible(true);
					}
				}
			};

			permissionTask.executeOnExecutor(AsyncTaskHandle.DEFAULT_EXECUTOR, new Void[]{});

		} else {
			setRightButtonVisible(false);
		}
	}

	@Override
	public void finish() {
		if (permissionTask != null)
			permissionTask.cancel(true);
		super.finish();
	}

	private void setRightButtonVisible(boolean visible) {
		if(visible) {
			titleBar.showRightItem(0);
		} else {
			titleBar.hideRightItem(0);
		}
	}

	/**
	 * Maps the checked button to a type; the result is null when no known button is checked.
	 */
	private ReportType getSelectedReportType() {
		ReportType reportType = null;
		switch(reportTypeGroup.getCheckedRadioButtonId()) {
			case R.id.rb_daily_report : reportType = ReportType.DAILY; break;
			case R.id.rb_weekly_report : reportType = ReportType.WEEKLY; break;
			case R.id.rb_monthly_report : reportType = ReportType.MONTHLY; break;
		}
		return reportType;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		adapter.notifyDataSetChanged();
	}

	/**
	 * The header, headerText and divider fields are set only for holders built in daily mode; in
	 * other modes they stay null.
	 */
	static class ReportViewHolder {
		public ReportCountVo report;
		public TextView timeText;
		public TextView peopleCountText;

		public View stickyHeader;
		public TextView headerText;
		public View statDivider;
	}

	/**
	 * Adapter over BaseListAdapter's items list. It chooses the row layout from its own report
	 * type and adds month headers to daily rows.
	 */
	private class CountAdapter extends BaseListAdapter<ReportCountVo> implements View.OnClickListener {

		private ReportType reportType;

		/**
		 * Reusable calendars so bindStatHeader does not allocate a new one on every row.
		 */
		private Calendar compareCalendar = DateUtils.getCalendar();
		private Calendar tempCalendar = DateUtils.getCalendar();
		/**
		 * A fake item dated "now", used as the row before the first item so the first item is
		 * compared with the current month.
		 */
		private ReportCountVo tempReport = new ReportCountVo();
		private Calendar baseCalendar;
		private int baseYear;

		private CountAdapter() {
			super(QueryReportCountActivity.this, new ArrayList<ReportCountVo>());
			// Both values are computed once, at construction, in server time. baseYear lets
			// headers leave out the year for the current year.
			tempReport.time = System.currentTimeMillis() + serverTimeOffset;
			baseCalendar = DateUtils.getCalendar();
			baseCalendar.setTimeInMillis(tempReport.time);
			baseYear = baseCalendar.get(Calendar.YEAR);
		}

		/**
		 * For example, the 17th at 14:05 becomes the 1st at 00:00:00.000 in the calendar's time
		 * zone.
		 */
		private void resetToMonthStart(Calendar c) {
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return reportType == ReportType.DAILY ? 1 : 0;
		}

		public void setReportType(ReportType reportType) {
			this.reportType = reportType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReportViewHolder holder = null;
			View view = convertView;
			if(view == null) {
				int type = getItemViewType(position);
				switch (type) {
				case 1:
					// 有日统计头部
					view = inflater.inflate(R.layout.item_query_report_count_with_stat, null);
					break;
				default:
					// 没有日统计头部
					view = inflater.inflate(R.layout.item_query_report_count, null);
					break;
				}
				holder = new ReportViewHolder();
				initHolder(view, holder);
			} else {
				holder = (ReportViewHolder) view.getTag();
			}

			bindItem(holder, position);
			if (!(reportType == ReportType.DAILY && holder.stickyHeader != null && holder.statDivider != null))
				return view;
			bindStatHeader(holder, position);
			return view;
		}

		public void clearReports() {
			if(items != null) {
				items.clear();
			}
			notifyDataSetChanged();
		}

		/**
		 * A null list is treated as empty. After merging, the whole item list is copied into the
		 * cache for the radio-selected type, not for the adapter's own type.
		 */
		public void setReports(List<ReportCountVo> dataList, boolean isLoadMore) {
			if(dataList == null) {
				dataList = new ArrayList<ReportCountVo>();
			}

			if(items == null) {
				items = new ArrayList<ReportCountVo>();
			}
			if(isLoadMore) {
				items.addAll(dataList);
			} else {
				items.clear();
				items.addAll(dataList);
			}
			
			//设置不同类型report缓存数据
			final ReportType reportType = getSelectedReportType();
			if(reportType == ReportType.DAILY) {
				dailyReports.clear();
				if(items != null)
					dailyReports.addAll(items);
			} else if(reportType == ReportType.WEEKLY) {
				weeklyReports.clear();
				if(items != null)
					weeklyReports.addAll(items);
			} else if(reportType == ReportType.MONTHLY) {
				monthlyReports.clear();
				if(items != null)
					monthlyReports.addAll(items);
			}
			notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if (items != null && items.size() > 0)
				topLine.setVisibility(View.VISIBLE);
			else
				topLine.setVisibility(View.GONE);
		}

		/**
		 * Returns null on an empty list, so pull-up then starts from time 0.
		 */
		public ReportCountVo getLastReport() {
			return items != null && items.size() > 0 ? items.get(items.size() - 1) : null;
		}

		/**
		 * A header appears when this item's year*12+month is lower than the previous item's. For
		 * example, previous Y*12+3 and current Y*12+2 gives a header for month 3. Items from the
		 * current month get no header, because the first item is compared with "now". The header's
		 * tag holds the month-start time that onClick uses.
		 */
		private void bindStatHeader(ReportViewHolder holder, int position) {
			ReportCountVo report = items.get(position);
			ReportCountVo prevReport = position > 0 ? items.get(position - 1) : tempReport;

			tempCalendar.setTimeInMillis(report.time);
			compareCalendar.setTimeInMillis(prevReport.time);
			int curYear = tempCalendar.get(Calendar.YEAR);
			int curMonth = tempCalendar.get(Calendar.MONTH);
			int curYearMonth = curYear * 12 + curMonth;
			int prevYearMonth = compareCalendar.get(Calendar.YEAR) * 12 + compareCalendar.get(Calendar.MONTH);
			if (curYearMonth < prevYearMonth) {
				if (curYear != baseYear)
					holder.headerText.setText(context.getString(R.string.x_year_y_month_daily_report_stat, curYear, curMonth + 1));
				else
					holder.headerText.setText(context.getString(R.string.x_month_daily_report_stat, curMonth + 1));
				holder.stickyHeader.setVisibility(View.VISIBLE);
				holder.statDivider.setVisibility(View.VISIBLE);
				resetToMonthStart(tempCalendar);
				holder.stickyHeader.setTag(tempCalendar.getTimeInMillis());
			} else {
				holder.stickyHeader.setVisibility(View.GONE);
				holder.statDivider.setVisibility(View.GONE);
			}
			compareCalendar.setTimeInMillis(report.time);
		}

		/**
		 * The stat header views are looked up only in daily mode, matching the layout chosen in
		 * getView.
		 */
		private void initHolder(View view, ReportViewHolder holder) {
			holder.timeText = (TextView) view.findViewById(R.id.tv_report_time);
			holder.peopleCountText = (TextView) view.findViewById(R.id.tv_report_people_count);

			if (reportType == ReportType.DAILY)
				initStatHeaderViews(view, holder);
			view.setTag(holder);
		}

		private void initStatHeaderViews(View view, ReportViewHolder holder) {
			holder.stickyHeader = view.findViewById(R.id.view_sticky_section);
			holder.statDivider = view.findViewById(R.id.view_stat_divider);
			holder.headerText = (TextView) view.findViewById(R.id.txt_header);
			holder.stickyHeader.setOnClickListener(this);
		}

		/**
		 * The label format follows the radio-selected type. Rows whose status is READ or ADDED are
		 * drawn in gray.
		 */
		private void bindItem(ReportViewHolder holder, int position) {
			ReportCountVo report = items.get(position);
			holder.report = report;
			if(report != null) {
				final ReportType reportType = getSelectedReportType();

				String timeReportText = null;
				if(reportType == ReportType.DAILY) {
					timeReportText = getString(R.string.daily_report) + "(" + DateUtils.formatDailyDate(report.time) + ")";
					holder.timeText.setText(timeReportText);

				} else if(reportType == ReportType.WEEKLY) {
					timeReportText = getString(R.string.weekly_report) + "(" + DateUtils.formatWeeklyDate(report.time) + ")";
					holder.timeText.setText(timeReportText);

				} else if(reportType == ReportType.MONTHLY){
					timeReportText = getString(R.string.monthly_report) + "(" + DateUtils.formatMonthlyDate(report.time) + ")";
					holder.timeText.setText(timeReportText);
				}

				String peopleCountText = report.peopleCount + " " + getString(R.string.person);
				holder.peopleCountText.setText(peopleCountText);

				//判断是否已读
				if(report.readStatus == ReportCountVo.ReadStatus.READ || report.readStatus == ReportCountVo.ReadStatus.ADDED){
					holder.timeText.setTextColor(getResources().getColor(R.color.gray_text));
					holder.peopleCountText.setTextColor(getResources().getColor(R.color.gray_text));
				} else {
					holder.timeText.setTextColor(getResources().getColor(R.color.form_text_color_black));
					holder.peopleCountText.setTextColor(getResources().getColor(R.color.text_color_gray_info));
				}
			}
		}

		@Override
		public void onClick(View view) {
			Object tag = view.getTag();
			if (tag != null && tag instanceof Long) {
				Long timeMillis = (Long) tag;
				IntentLauncher.WorkReportNavigator.openDailyMonthlyStat(QueryReportCountActivity.this, timeMillis);
			}
		}
	}

}
