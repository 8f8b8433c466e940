/*
 * Shows one person's monthly attendance report: header info, a list of statistics for each period,
 * and a share action. The report comes from the "month_report" extra. Only when that extra is
 * absent is it fetched using serverId, date and pid. showResult switches among data, a no-data or
 * deleted text, and a retry text, and shows the share button only while data is shown and
 * fromRecord is false. bindInfo takes the type 5 (overtime) entry from the first sub-report for
 * the header. The adapter draws the remaining non-zero entries of each sub-report and routes taps
 * to detail screens by type.
 */
package com.garsadex.pocket.workattendance.activity.report;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.activity.transform.ChatTransformHelper;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.protobuf.PB_WaPersonReportDetailType;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workattendance.activity.WorkAttendanceRecordActivity;
import com.garsadex.pocket.workattendance.net.PersonReportTypeData;
import com.garsadex.pocket.workattendance.net.WaPersonReportRsp;
import com.garsadex.pocket.workattendance.net.WaPersonReportSubsRsp;
import com.garsadex.pocket.workattendance.util.AttendanceRecordUtils;
import com.garsadex.pocket.workattendance.service.AttendanceUtils;
import com.garsadex.pocket.workattendance.wedgit.PersonalReportInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 个人月报界面
 */
public class PersonalReportActivity extends BaseReportActivity implements
		View.OnClickListener, PersonalReportInfo.ClickCallback {

	/**
	 * Set only when the load fails with WORK_ATTENDANCE_DELETED. showResult then picks the deleted
	 * text instead of the no-data text.
	 */
	private boolean deleted = false;

	/** 标题栏 */
	private TitleBar titleBar;

	/** 个人信息视图 */
	private PersonalReportInfo infoView;

	private View perfectImage;

	private View dataLayout;

	/** 加时信息 */
	private PersonReportTypeData overTimeData;

	/** 列表视图 */
	private ListView listView;

	private TextView tryLoadText;

	/** 列表视图的适配器 */
	private SubsAdapter adapter;

	/** 个人月报数据传输对象 */
	private WaPersonReportRsp monthReport;

	private int dayType;

	/** 日期,传过来 */
	private long date;

	/** 考勤ID */
	private long serverId;

	/** 人员ID */
	private long personId;

	private ScrollView scrollView;

	private boolean fromRecord = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_report);
		fromRecord = getIntent().getBooleanExtra(WorkAttendanceRecordActivity.extraDeleted, false);
		dayType = AttendanceUtils.getDayType();
		initViews();
		loadData();
	}

	/** 初始化界面 */
	private void initViews() {

		infoView = new PersonalReportInfo(this, this);
		tryLoadText = (TextView) findViewById(R.id.try_load);
		scrollView = (ScrollView) findViewById(R.id.scroll);
		listView = (ListView) findViewById(android.R.id.list);
		perfectImage = findViewById(R.id.prefect_img);
		dataLayout = findViewById(R.id.data_layout);
		adapter = new SubsAdapter(this);
		listView.setAdapter(adapter);
		tryLoadText.setOnClickListener(this);
		// The right forward button acts as the share action. It stays hidden until showResult
		// decides, based on the data and fromRecord.
		titleBar = TitleBar.createTitleWithListener(this, R.string.attendance_month_personal, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, ImageButton.class, R.drawable.forward);
		titleBar.hideBottomLine();
		titleBar.hideRightItem(0);
		// Missing extras default to 0. These ids are sent with the load request, the share message
		// and every detail intent.
		date = getIntent().getLongExtra("date", 0l);
		serverId = getIntent().getLongExtra("serverid", 0l);
		// A row passed in from the month list skips the network load entirely.
		monthReport = (WaPersonReportRsp) getIntent().getParcelableExtra("month_report");
		personId = getIntent().getLongExtra("pid", 0l);
		listView.setAdapter(adapter);

	}

	/** 载入数据 */
	private void loadData() {
		// Only a missing report triggers a request. A retry reaches this branch again, because a
		// failed load leaves monthReport null.
		if (monthReport == null) {
			showLoading(R.string.load_data);
			AttendanceRecordUtils.loadPersonalReport(new ResultCallback() {
				@Override
				public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
					if (isFinishing() || isActivityDestroyed()) {
						return;
					}
					dismissLoadingDialog();
					AndroidUtils.runOnUiThread(PersonalReportActivity.this, new Runnable() {
						@Override
						public void run() {
							boolean show = false;
							// A deleted attendance still goes through the show branch with a null
							// report, which leads to the disabled deleted text. Any other error
							// shows the enabled retry text.
							if (result.isError) {
								if (result.errorCode == ErrorCodes.WORK_ATTENDANCE_DELETED) {
									deleted = true;
									show = true;
								}
								// 提示失败原因
								showToast(new ErrorHandler().getErrorMessage(PersonalReportActivity.this, result.errorCode));
							} else {
								show = true;
								monthReport = (WaPersonReportRsp) result.data;
							}
							showResult(show);
						}
					});
				}
			}, serverId, date, personId,fromRecord);

		} else {
			// Data came with the intent, so it is shown at once with no request.
			showResult(true);
		}
	}

	/**
	 * There are three end states. show is true with a report: the data is shown. show is true with
	 * a null report: a disabled no-data or deleted text. show is false: an enabled retry text.
	 */
	private void showResult(boolean show) {
		if (show) {
			// 显示数据
			if (monthReport != null) {
				infoView.setInfoVisibility(View.VISIBLE);
				infoView.getInfoView().setFocusable(true);
				infoView.getInfoView().setFocusableInTouchMode(true);
				infoView.getInfoView().requestFocus();
				tryLoadText.setVisibility(View.GONE);
				adapter.addItems(monthReport.subReports);
				dataLayout.setVisibility(View.VISIBLE);
				// With no abnormal items, the list is hidden and the perfect-attendance image is
				// shown in its place.
				listView.setVisibility(monthReport.abnormalCount == 0 ? View.GONE : View.VISIBLE);
				perfectImage.setVisibility(monthReport.abnormalCount == 0 ? View.VISIBLE : View.GONE);
				// A non-zero periodMode means the report is split by period. The list loses its
				// top margin and gets a transparent background, and the adapter labels each
				// period.
				if (monthReport.periodMode != 0) {
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
					layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.bottomMargin);
				}
				listView.setBackgroundColor(getResources().getColor(monthReport.periodMode == 0 ? R.color.white : R.color.transparent));
				bindInfo();
				// Sharing is offered only when the screen was not opened with fromRecord set.
				if (fromRecord) {
					titleBar.hideRightItem(0);
				} else {
					titleBar.showRightItem(0);
				}
			} else {
				dataLayout.setVisibility(View.GONE);
				infoView.setInfoVisibility(View.GONE);
				tryLoadText.setVisibility(View.VISIBLE);
				tryLoadText.setEnabled(false);
				tryLoadText.setText(deleted ? R.string.deleted_workattendance : R.string.no_month_date);
				titleBar.hideRightItem(0);
			}
		} else {
			dataLayout.setVisibility(View.GONE);
			infoView.setInfoVisibility(View.GONE);
			tryLoadText.setVisibility(View.VISIBLE);
			tryLoadText.setEnabled(true);
			tryLoadText.setText(R.string.touch_the_screen_to_retry);
			titleBar.hideRightItem(0);
		}
		// Runs after every state change, so the screen always starts at the top.
		scrollView.fullScroll(View.FOCUS_UP);//让scrollview显示到顶部
	}

	/** 绑定数据 */
	private void bindInfo() {
		// Only the first sub-report is searched for the type 5 entry. Its typeDataList is sorted
		// in place, the same list the adapter sorts again. The last type 5 entry found wins, and
		// it receives the sub-report's period so the overtime detail screen gets it. When none is
		// found, the header gets a count of 0.
		if (monthReport != null) {
			if (monthReport.subReports != null && monthReport.subReports.size() > 0) {
				WaPersonReportSubsRsp subsReport = monthReport.subReports.get(0);
				if (subsReport != null && subsReport.typeDataList != null) {
					// 从小到大排序显示
					Collections.sort(subsReport.typeDataList);
					for (PersonReportTypeData data : subsReport.typeDataList) {
						// 获取加班信息
						if (data != null && data.type == 5) {
							overTimeData = data;
							overTimeData.period = subsReport.period;
						}
					}
				}
			}
			infoView.bindData(imageWorker, monthReport, overTimeData != null ? overTimeData.count
					: 0, date);
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.view_title_left:// 返回监听
			finish();
			break;
		// Shares this report as a statistics message through the chat forward flow.
		case R.id.view_title_right:// 分享到联系人和回话
			share();
			break;
		// Hides the text and reloads. loadData shows the loading dialog itself whenever it sends a
		// request.
		case R.id.try_load:
			tryLoadText.setVisibility(View.GONE);
			loadData();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClickCallback() {
		// Opens the overtime detail screen. The overtime entry found by bindInfo is passed under
		// the "month_report" key.
		Intent intent = new Intent(PersonalReportActivity.this,
				ReportOverTimeDetailSignActivity.class);
		intent.putExtra(WorkAttendanceRecordActivity.extraDeleted, fromRecord);
		intent.putExtra("serverid", serverId);
		intent.putExtra("pid", personId);
		intent.putExtra("month_report", overTimeData);
		startActivity(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * One list row per sub-report. The row's container is rebuilt with one child view per
	 * displayed statistic every time getView runs.
	 */
	private class SubsAdapter extends BaseAdapter {

		private List<WaPersonReportSubsRsp> items = new ArrayList<WaPersonReportSubsRsp>();

		private LayoutInflater inflater;

		// 类型名称数组
		private String[] typeNames;

		public SubsAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			// The names are indexed by a statistic's type value. The range check below guards the
			// lookup.
			typeNames = context.getResources().getStringArray(
					R.array.report_type);
		}

		/**
		 * Appends without clearing, and ignores null or empty lists.
		 */
		private void addItems(List<WaPersonReportSubsRsp> items) {
			if (items != null && items.size() > 0) {
				this.items.addAll(items);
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
				convertView = inflater.inflate(R.layout.report_container, null);
				holder.container = (LinearLayout) convertView.findViewById(R.id.container);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			WaPersonReportSubsRsp subsData = items.get(position);
			// The container of a recycled row still holds the previous row's views, so it is
			// emptied before being filled again.
			holder.container.removeAllViews();
			if (subsData != null && subsData.typeDataList != null) {
				Collections.sort(subsData.typeDataList);
				// 已显示的统计项数，只计算实际显示的项
				int checked = 0;
				/**
				 * 显示每个统计类型数据
				 */
				for (PersonReportTypeData typeData : subsData.typeDataList) {
					// Overtime (type 5) has its own line in the header, so it is left out here.
					if (typeData == null || typeData.type == 5) {
						//在那条单独的加班时间栏显示了
						continue;
					}
					// Entries with a zero or negative count are skipped, and they do not advance
					// checked.
					if (typeData.count <= 0) {
						// 次数为0的不显示
						continue;
					}

					View typeView = inflater.inflate(R.layout.persion_report_item, null);
					TextImageNormalForm normalForm = (TextImageNormalForm) typeView.findViewById(R.id.report_num);
					TextView timeText = (TextView) typeView.findViewById(R.id.report_time);
					// Types outside the array keep the form's default name. The BOUND_INVALID
					// ordinal then overrides any name with the unbound text.
					if (typeData.type > -1 && typeData.type < typeNames.length) {
						normalForm.setName(typeNames[typeData.type]);
					}
					if (typeData.type == PB_WaPersonReportDetailType.WA_REPORT_BOUND_INVALID.ordinal()) {
						normalForm.setName(R.string.sign_unbound);
					}
					// In split mode only the first displayed item gets the period label: morning
					// for period 0, otherwise afternoon. Example: period 1 with types 0 and 3
					// shown gives "afternoon" on the first item and no label on the second.
					if (monthReport.periodMode != 0 && checked == 0) {
						timeText.setVisibility(View.VISIBLE);
						timeText.setText(getString(subsData.period == 0 ? R.string.morning : R.string.afternoon));
					} else {
						timeText.setVisibility(View.GONE);
					}
					// Copies the period into the entry, so the detail screens receive it with the
					// extra.
					typeData.period = subsData.period;
					// The divider is drawn only between items, never above the first one.
					normalForm.showTopDivider(checked != 0);
					normalForm.setValue(getString(R.string.num_time, typeData.count));
					holder.container.addView(typeView, holder.container.getChildCount());
					// The listener reads the entry back from the tag, so it always acts on the
					// entry this view shows.
					typeView.setTag(typeData);
					typeView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Object object = v.getTag();
							if (object != null
									&& object instanceof PersonReportTypeData) {
								PersonReportTypeData data = (PersonReportTypeData) object;
								// 跳转到点击的统计类型的详细页面
								switch (data.type) {
								// Types 0 and 1 open the reason list, with data code 1 for type 0
								// and 5 for type 1.
								case 0:
								case 1:
									Intent intent = new Intent(v.getContext(), ReportReasonList.class);
									//判断进入来源
									intent.putExtra(WorkAttendanceRecordActivity.extraDeleted, fromRecord);
									intent.putExtra("month_report", data);
									intent.putExtra("pid", personId);
									intent.putExtra("serverid", serverId);
									intent.putExtra("extra_workattendance_data", data.type == 0 ? 1 : 5);
									intent.putExtra("wrk_num", data.count);
									startActivity(intent);
									break;
								case 2:
									// Type 2 opens the outside-detail screen, which gets no data
									// code and no count.
									intent = new Intent(v.getContext(), ReportOutSideDetailActivity.class);
									//判断进入来源
									intent.putExtra(WorkAttendanceRecordActivity.extraDeleted, fromRecord);
									intent.putExtra("month_report", data);
									intent.putExtra("pid", personId);
									intent.putExtra("serverid", serverId);
									startActivity(intent);
									break;
								// Types 3 and 4 open the unsigned report, with data code 3 for
								// type 3 and 7 for type 4.
								case 3:
								case 4:
									intent = new Intent(v.getContext(), UnSignReportActivity.class);
									//判断进入来源
									intent.putExtra(WorkAttendanceRecordActivity.extraDeleted, fromRecord);
									intent.putExtra("month_report", data);
									intent.putExtra("pid", personId);
									intent.putExtra("serverid", serverId);
									intent.putExtra("extra_workattendance_data", data.type == 3 ? 3 : 7);
									intent.putExtra("wrk_num", data.count);
									startActivity(intent);
									break;
								default:
									// BOUND_INVALID opens the reason list flagged as a person
									// report, with code 9 for period 0 and 10 otherwise. Every
									// other type does nothing on tap.
									if (data.type == PB_WaPersonReportDetailType.WA_REPORT_BOUND_INVALID.ordinal()) {
										int type = subsData.period == 0 ? 9 : 10;
										intent = new Intent(v.getContext(), ReportReasonList.class);
										intent.putExtra(WorkAttendanceRecordActivity.extraDeleted, fromRecord);
										intent.putExtra("month_report", data);
										intent.putExtra("pid", personId);
										intent.putExtra("serverid", serverId);
										intent.putExtra("extra_workattendance_data", type);
										intent.putExtra("wrk_num", data.count);
										intent.putExtra("extra_is_person_report", true);
										startActivity(intent);
									}
								}
							}
						}

					});
					// checked counts only the items actually added, and it drives both the period
					// label and the divider.
					checked++;
				}
			}

			return convertView;
		}
	}

	/**
	 * The message carries date, person id and attendance id, with type "waPersonalMonthStatement".
	 * Its text uses the contact name, or empty when there is none, and the month formatted with
	 * the pattern "M月".
	 */
	private void share() {
		ImJsonParser.ImStatistics statistis = new ImJsonParser.ImStatistics();
		statistis.date = date;
		statistis.personSid = personId;
		statistis.waSid = serverId;
		statistis.type = "waPersonalMonthStatement";
		statistis.content = getString(R.string.share_wrk_report, monthReport != null && monthReport.contact != null ? monthReport.contact.name : "", DateUtils.format(DateUtils.toMillis(date), "M月"));
		ChatTransformHelper.forwardStatistics(this, statistis);
	}

	class ViewHolder {
		LinearLayout container;
	}
}
