/*
 * Shows one month of team daily-report statistics. The header holds the year, the month, the staff
 * count and the report count, and below it is a paged list of staff with the number of days each
 * one submitted. readExtras derives monthEnd from the inherited startTime. loadData then requests
 * the first page of staff stats and the department stats for the range from startTime up to
 * monthEnd. loadNextPage requests further pages by passing the items already loaded. Choosing a
 * department through CommonDepartChooseActivity refills selectedDepartIds and reloads from the
 * first page. Tapping a row opens that person's monthly view, and tapping an avatar opens the
 * person's detail screen.
 */
package com.garsadex.pocket.workreport.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.roster.vo.DepartChooseGroup;
import com.garsadex.pocket.uin.common.CommonDepartChooseActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.adapter.WrkReportBaseAdapter;
import com.garsadex.pocket.workreport.vo.DepartReportStat;
import com.garsadex.pocket.workreport.vo.ReportStatResult;
import com.garsadex.pocket.workreport.vo.StaffReportStat;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * [团队的日报月统计]
 */
public class DailyReportMonthlyStatActivity extends WrkReportBaseStatListActivity<StaffReportStat> implements AdapterView.OnItemClickListener {

	/** 结束时间:月统计的时间的月的下一个月的第一天的00:00的时间点 */
	protected long monthEnd;

	/** 选择的部门ID */
	private long selectedDepartId;

	/** 所选择的部门:注:大于 0才表示真正选择了/添加了该部门 */
	private List<Long> selectedDepartIds = new ArrayList<Long>();

	/** 拥有部门 */
	private List<DepartReportStat> departGroups = new ArrayList<DepartReportStat>();

	/**
	 * Header views built in createHeaderViews; the first-page callback in loadData writes the date
	 * and the totals into them.
	 */
	private TextView yearText;
	private TextView monthText;
	private TextView staffCountText;
	private TextView reportCountText;
	private TextView reportStaffText;

	/** 团队人员 */
	private String staffLabel;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here, so that onDepartChosen can append the chosen department name to it.
		staffLabel = getString(R.string.wrkreport_staff);
	}

	@Override
    protected void readExtras() {
		super.readExtras();
		// monthEnd is the start of the month after startTime's month, computed in the DateUtils
		// calendar. Example: a startTime on 15 March at 10:30 becomes 15 April, then 1 April
		// 00:00:00.000.
		Calendar c = DateUtils.getCalendar();
		c.setTimeInMillis(this.startTime);
		c.add(Calendar.MONTH, 1);
		resetToMonthStart(c);
		monthEnd = c.getTimeInMillis();
	}

	/**
	 * Mutates the given calendar in place, truncating it to midnight on day 1 of whatever month it
	 * is already in.
	 */
	private void resetToMonthStart(Calendar c) {
		c.set(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	@Override
	protected void initListView() {
		super.initListView();
		// Row taps are handled by onItemClick, which maps the position past the header views.
		listView.setOnItemClickListener(this);
	}

	@SuppressWarnings("unchecked")
    @Override
	protected BaseAdapter createAdapter() {
		// The adapter draws the shared items list, which setItems, appendItems and clearItems
		// change.
		DailyReportMonthlyStatAdapter adapter = new DailyReportMonthlyStatAdapter(this, items);
		adapter.setImageWorker(imageWorker);
		return adapter;
	}

	@Override
	protected void initTitleBar() {
		// The back button sits on the left and the department-choose text on the right. The right
		// item starts hidden and is shown only once department stats list more than one
		// department.
		titleBar = TitleBar.createTitleWithListener(this, R.string.daily_report_monthly_stat, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker,
				TextView.class, R.string.depart_choose);
		titleBar.hideRightItem(0);
	}

	@Override
	protected List<View> createHeaderViews() {
		LayoutInflater inflater = LayoutInflater.from(this);
		List<View> views = new ArrayList<View>();
		// 生成顶部日历
		View header = inflater.inflate(R.layout.header_daily_report_monthly_stat, null, false);
		yearText = (TextView) header.findViewById(R.id.tv_year);
		monthText = (TextView) header.findViewById(R.id.tv_month);
		staffCountText = (TextView) header.findViewById(R.id.tv_staff_count);
		reportCountText = (TextView) header.findViewById(R.id.tv_report_count);
		views.add(header);

		// 团队人员文字
		View staffPart = inflater.inflate(R.layout.header_report_staff, listView, false);
		reportStaffText = (TextView) staffPart.findViewById(R.id.tv_report_staff);
		views.add(staffPart);
		return views;
	}

	@Override
	protected void loadData() {
		// 获取第一页
		WrkReportService.getStaffStats(new ResultCallback() {
			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
				// Views are updated inside runOnUiThread so that the result is applied on the UI
				// thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (result.isError) {
							onLoadFailed(result.errorCode);
						} else {
							ReportStatResult rs = (ReportStatResult) result.data;
							// If the data is null, nothing is replaced, but showContent still runs
							// and leaves the header text unchanged.
							if (rs != null) {
								String yearPattern = getString(R.string.date_format_year);
								SimpleDateFormat sdf = new SimpleDateFormat(yearPattern);
								// The same DateUtils time zone used to compute monthEnd, so the
								// month shown matches the queried range.
								sdf.setTimeZone(DateUtils.getTimeZone());
								yearText.setText(sdf.format(startTime));
								String monthPattern = getString(R.string.M);
								sdf = new SimpleDateFormat(monthPattern);
								sdf.setTimeZone(DateUtils.getTimeZone());
								monthText.setText(sdf.format(startTime));
								staffCountText.setText(getString(R.string.persons_count, rs.staffCount));
								reportCountText.setText(getString(R.string.x_piece, rs.reportCount));
								// setItems replaces the whole list with this first page, unlike
								// appendItems in loadNextPage.
								setItems(rs.staffStats);
							}
							showContent();
						}
					}
				});
			}
		}, WrkReport.ReportType.DAILY.ordinal(), startTime, monthEnd, 20L, selectedDepartIds, null);
		// 获取部门列表
		WrkReportService.getDepartStats(new ResultCallback() {
			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
				if (!result.isError) {
					runOnUiThread(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							List<DepartReportStat> dts = (List<DepartReportStat>) result.list;
							if (dts != null) {
								// The list is replaced only when it is non-null; a null list keeps
								// the previous departments.
								departGroups.clear();
								departGroups.addAll(dts);
							}
							// The chooser only makes sense with at least two departments, so it is
							// hidden for zero or one.
							if (departGroups.size() > 1) {
								titleBar.showRightItem(0);
							} else {
								titleBar.hideRightItem(0);
							}
						}
					});
				}
			}
		}, WrkReport.ReportType.DAILY.ordinal(), startTime, monthEnd);
	}

	@Override
	protected void loadNextPage() {
		// Same query as the first page, but it passes getItems() so the service knows what has
		// been loaded. A non-empty page is appended with hasMore set true; an empty or null page
		// sets hasMore false. An error calls showError and leaves hasMore unchanged.
		WrkReportService.getStaffStats(new ResultCallback() {

			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (result.isError) {
							showError(result.errorCode);
						} else {
							ReportStatResult rs = (ReportStatResult) result.data;
							if (rs != null && rs.staffStats != null && rs.staffStats.size() > 0) {
								appendItems(rs.staffStats);
								setHasMore(true);
							} else {
								setHasMore(false);
							}
						}
					}

				});
			}
		}, WrkReport.ReportType.DAILY.ordinal(), startTime, monthEnd, 20L, selectedDepartIds, getItems());
	}

	@Override
	public void onClick(View v) {

		// The switch has only a default branch, so every click falls through to super.onClick.
		switch (v.getId()) {

			default:
				break;
		}
		super.onClick(v);

	}

	@Override
	protected void onLeftClick() {
		finish();
	}

	@Override
	protected void onRightClick() {
		// Opens the chooser with the department list, the current id and an extra label. The
		// chosen department comes back under request code 10001 in onActivityResult.
		Intent intent = new Intent(this, CommonDepartChooseActivity.class);
		intent.putExtra("departs", buildDepartGroups(departGroups));
		intent.putExtra("cur_gid", selectedDepartId);
		intent.putExtra("append_string", getString(R.string.wrk_report_submit));
		startActivityForResult(intent, 10001);
	}

	/**
	 * Converts stats into chooser entries and skips any entry with no group or a group serverId of
	 * 0 or less. The count is cast to int. Example: group "Sales" with serverId 7 and count 5
	 * gives name "Sales", groupId 7, count 5.
	 */
	private ArrayList<DepartChooseGroup> buildDepartGroups(List<DepartReportStat> DepartReportStats) {
		ArrayList<DepartChooseGroup> dcgs = new ArrayList<DepartChooseGroup>();
		if (DepartReportStats != null) {
			for (DepartReportStat divisionMsgReminder : DepartReportStats) {
				Group g = divisionMsgReminder.group;
				if (g != null && g.serverId > 0) {
					DepartChooseGroup dcg = new DepartChooseGroup();
					dcg.name = g.name;
					dcg.groupId = g.serverId;
					dcg.count = (int) divisionMsgReminder.count;
					dcgs.add(dcg);
				}
			}
		}
		return dcgs;
	}

	private void onDepartChosen(DepartChooseGroup chooseGroup) {
		// A groupId above 0 filters by that single id and one of 0 or less clears the filter. Id 1
		// is labelled with the no_depart string, ids above 1 use the group name, and 0 or less
		// shows the plain staff label. Example: groupId 1 gives selectedDepartIds [1] and the
		// label staffLabel + "(" + no_depart + ")".
		selectedDepartId = chooseGroup.groupId;
		selectedDepartIds.clear();

		if (chooseGroup.groupId > 0) {
			selectedDepartIds.add(selectedDepartId);
			if (chooseGroup.groupId > 1) {
				reportStaffText.setText(staffLabel + "(" + chooseGroup.name + ")");
			} else {
				reportStaffText.setText(staffLabel + "(" + getString(R.string.no_depart) + ")");
			}
		} else {
			reportStaffText.setText(staffLabel);
		}
		// The list is cleared and the loading view shown before loadData reloads both the first
		// page and the department stats under the new filter.
		clearItems();
		showLoading("");
		loadData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results are passed straight to super, whatever the request code.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
			case 10001: {
				// A null result intent is ignored, so the current filter stays.
				if (data != null) {
					DepartChooseGroup chooseGroup = (DepartChooseGroup) data.getParcelableExtra("choose_depart");
					onDepartChosen(chooseGroup);
				}
			}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView listView = (ListView) parent;
		// The position counts the header views added by createHeaderViews. With two headers,
		// position 2 maps to items.get(0).
		int headerCount = listView.getHeaderViewsCount();
		StaffReportStat item = items.get(position - headerCount);
		// Passes the month start, the contact and the submitted days so the personal screen can
		// draw them.
		IntentLauncher.WorkReportNavigator.openDailyPersonalMonthly(this, startTime, item.contact, item.submitDays);
	}

	/**
	 * [列表里的item]
	 */
	private class DailyReportMonthlyStatAdapter extends WrkReportBaseAdapter<StaffReportStat> implements View.OnClickListener {

		/**
		 * Unit suffix appended to each row's submitted-day count.
		 */
		private String dayUnit;

		private ImageLoader imageLoader;

		private int blackTextColor;
		private int faintTextColor;

		private AlphaAnimation fadeInAnimation;
		private AlphaAnimation fadeOutAnimation;

		public DailyReportMonthlyStatAdapter(Context c, List<StaffReportStat> items) {
			super(c, items);
			dayUnit = getResString(R.string.day_unit);
			blackTextColor = c.getResources().getColor(R.color.text_color_black_info);
			faintTextColor = c.getResources().getColor(R.color.alpha_text_color_black_info);

			// Zero-duration AlphaAnimations with fillAfter hold the avatar at 0.5 or 1 alpha below
			// Honeycomb, where View.setAlpha is not available.
			fadeInAnimation = new AlphaAnimation(0.5f, 1f);
			fadeInAnimation.setFillAfter(true);
			fadeInAnimation.setDuration(0);

			fadeOutAnimation = new AlphaAnimation(1f, 0.5f);
			fadeOutAnimation.setFillAfter(true);
			fadeOutAnimation.setDuration(0);
		}

		@Override
		public void setImageWorker(ImageLoader imageLoader) {
			this.imageLoader = imageLoader;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Holder pattern: the views and the avatar click listener are set up once per inflated
			// row. Each bind changes only the content and the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_daily_report_monthly_stat, listView, false);
				holder.headView = (ImageView) convertView.findViewById(R.id.iv_head);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
				holder.daysView = (TextView) convertView.findViewById(R.id.tv_how_many_days);
				holder.headView.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			StaffReportStat item = (StaffReportStat) getItem(position);
			PictureInfo info = null;
			// A contact with a positive sid gets a PictureInfo cached by that sid, built from the
			// contact's thumb label the first time it is seen.
			if (item.contactSid > 0 && item.contact != null) {
				info = pictureCache.get(item.contactSid);
				if (info == null) {
					info = PictureInfo.newContactSmall(item.contact.getThumbLabel());
					pictureCache.put(item.contactSid, info);
				}
				imageLoader.loadImage(info, item.contact.name, holder.headView);
				// Contacts in WorkStatus.INIT are drawn at half alpha with faint text. Other
				// contacts get full alpha and black text explicitly, because a recycled row may
				// still carry the dimmed state.
				if (item.contact.workStatus == WorkStatus.INIT) {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						holder.headView.setAlpha(0.5f);
					} else {
						holder.headView.startAnimation(fadeOutAnimation);
					}
					holder.nameView.setTextColor(faintTextColor);
				} else {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						holder.headView.setAlpha(1f);
					} else {
						holder.headView.startAnimation(fadeInAnimation);
					}
					holder.nameView.setTextColor(blackTextColor);
				}
				holder.nameView.setText(item.contact.getName());
				// The contact stored as the avatar tag is what onClick reads to open the detail
				// screen.
				holder.headView.setTag(item.contact);
			} else {
				// A row with no contact gets a blank picture and an empty name, and its tag is
				// nulled so that tapping the avatar does nothing.
				info = pictureCache.get(-1);
				if (info == null) {
					info = PictureInfo.newContactSmall("");
				}
				imageLoader.loadImage(info, holder.headView);
				holder.nameView.setText("");
				holder.headView.setTag(null);
			}
			// The count is the size of submitDays, or 0 when it is null, followed by the unit.
			// Example: 12 submitted days shows "12" + dayUnit.
			holder.daysView.setText((item.submitDays != null ? item.submitDays.size() : 0) + dayUnit);
			return convertView;
		}

		private class ViewHolder {

			public ImageView headView;
			public TextView nameView;
			public TextView daysView;

		}

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			// Only views tagged with a Contact open the detail screen; rows with a null tag are
			// ignored.
			if (tag != null && tag instanceof Contact) {
				IntentLauncher.PersonNavigator.openPersonDetail(context, (Contact) tag, false);
			}
		}

	}

}
