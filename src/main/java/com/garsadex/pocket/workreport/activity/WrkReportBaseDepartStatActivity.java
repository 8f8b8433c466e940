/*
 * Shows report-submission statistics for either one department or a chosen set of contacts,
 * depending on the "extra_by_depart" extra read in readExtras. loadData fetches the first page and
 * loadNextPage the following ones, each 20 items per request. Both use the running item count in
 * total as the offset, and the ids in loadedSids are recorded after every page. Server callbacks
 * switch to the UI thread before touching the items list, the header counters or the list state.
 * The private adapter draws one contact per row, adding day sections and submit times only when
 * getSubmitStatus() is 0. The title-bar right button shares a summary built by buildTitle.
 */
package com.garsadex.pocket.workreport.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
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
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.activity.transform.ChatTransformHelper;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.adapter.WrkReportBaseAdapter;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;
import com.garsadex.pocket.workreport.vo.WrkReportStat;
import com.garsadex.pocket.workreport.vo.WrkReportStat.WrkReportStatItem;
import com.garsadex.pocket.workreport.vo.WrkReportStatResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * 日志提交统计详情——按部门统计
 */
public abstract class WrkReportBaseDepartStatActivity extends WrkReportBaseStatListActivity<WrkReportStatItem>
		implements AdapterView.OnItemClickListener {
	/** 时间 */
	protected TextView timeView;
	/** 总统计数据 */
	protected TextView totalView;
	/** 统计的数量 */
	protected TextView countView;
	/** 人员填写或未填写情况 */
	protected TextView writtenStatusView;
	/** 日志类型 */
	protected TextView reportTypeView;

	/** 部门id */
	protected long departSid;
	/** 部门名称 */
	protected String departName;
	/** 联系人id */
	protected List<Long> contactSids;
	/** 联系人名称 */
	protected String contactNames;
	/** 标志是否按部门统计 */
	protected boolean byDepart;
	/** 从0开始的累计数量 */
	protected long total;

	/**
	 * Server ids of every contact received so far, added by recordLoadedSids after each page; a
	 * copy of this set goes with each next-page request.
	 */
	protected Set<Long> loadedSids = new HashSet<Long>();

	/**
	 * Used as the request offset: after a first page of 20 items it returns 20, so the next
	 * request starts at 20.
	 */
	protected long getTotal() {
		return total;
	}

	protected void addTotal(long total) {
		this.total += total;
	}

	/**
	 * count is the server's totalCount, not the number of rows loaded; padding gives " 12 " for
	 * 12.
	 */
	protected void showTotal(int count) {
		totalView.setText(R.string.comma_and_total);
		countView.setText(" " + count + " ");
	}

	@Override
	protected List<View> createHeaderViews() {
		List<View> views = new ArrayList<View>();
		// The header is inflated against listView only for its layout params (attachToRoot false);
		// the base class adds it as a list header later.
		View view = LayoutInflater.from(this).inflate(R.layout.view_wrkreport_stat_per_depart, listView, false);
		timeView = (TextView) view.findViewById(R.id.tv_time);
		totalView = (TextView) view.findViewById(R.id.tv_total);
		countView = (TextView) view.findViewById(R.id.tv_count);
		writtenStatusView = (TextView) view.findViewById(R.id.tv_people_write_or_not);
		reportTypeView = (TextView) view.findViewById(R.id.tv_report_type);
		views.add(view);
		return views;
	}

	/**
	 * By default the screen works by department. An id of 0 or less, or a null or empty contact
	 * list, shows a toast and calls finish(); finish() does not return early, so onCreate still
	 * runs the rest of its setup.
	 */
	@Override
	protected void readExtras() {
		super.readExtras();
		Intent intent = getIntent();
		byDepart = intent.getBooleanExtra("extra_by_depart", true);
		if (byDepart) {
			departSid = intent.getLongExtra("extra_deaprt_sid", 0);
			if (departSid <= 0) {
				showCenterToastRes(R.string.department_not_exist);
				finish();
			} else {
				// Department id 1 takes its label from the no_depart string resource instead of
				// the passed name.
				if (departSid == 1L) {
					departName = getString(R.string.no_depart);
				} else {
					departName = intent.getStringExtra("extra_depart_name");
				}
			}
		} else {
			contactSids = (ArrayList<Long>) intent.getSerializableExtra("extra_contact_sids");
			if (!CollectionUtils.isNotEmpty(contactSids)) {
				showCenterToastRes(R.string.error_fail_to_load_data);
				finish();
			} else {
				contactNames = intent.getStringExtra("extra_contact_names");
			}
		}
	}

	@Override
	protected void initListView() {
		super.initListView();
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void initTitleBar() {
		// The forward button is hidden until showContent, so nothing can be shared before the
		// first page is shown.
		titleBar = TitleBar.createTitleWithListener(this, R.string.title_null, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker, ImageButton.class, R.drawable.forward);
		if (byDepart) {
			titleBar.setCenterLabel(departName);
		} else {
			titleBar.setCenterLabel(contactNames);
		}
		titleBar.hideRightItem(0);
	}

	@Override
	protected void showContent() {
		super.showContent();
		titleBar.showRightItem(0);
	}

	/**
	 * Skips null contacts and ids of 0 or less; the set keeps each id once even if a contact comes
	 * back twice.
	 */
	private void recordLoadedSids(List<WrkReportStatItem> items) {
		if (items != null && items.size() > 0) {
			for (WrkReportStatItem item : items) {
				if (item.contact != null && item.contact.serverId > 0) {
					loadedSids.add(item.contact.serverId);
				}
			}
		}
	}

	/**
	 * departIds is always built but only sent when byDepart is true; otherwise contactSids goes in
	 * its own argument. The first request passes null where later pages pass the loaded ids.
	 */
	@Override
	protected void loadData() {
		List<Long> departIds = new ArrayList<Long>();
		departIds.add(departSid);

		ResultCallback callback = new ResultCallback() {
			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
				// On error only the retry view is shown; showContent is not called, so the list
				// stays hidden.
				if (result.isError) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onLoadFailed(result.errorCode);
						}
					});
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WrkReportStatResult data = (WrkReportStatResult) result.data;
						// Only the first stat in the result is used. Null items become an empty
						// list, and showContent runs even when nothing came back, so the header
						// still appears over an empty list.
						if (data != null && data.stats != null && data.stats.size() > 0) {
							WrkReportStat stat = data.stats.get(0);
							showTotal((int) data.totalCount);
							List<WrkReportStatItem> items = null;
							if (stat.items != null) {
								items = stat.items;
							} else {
								items = new ArrayList<WrkReportStatItem>();
							}
							if (items != null) {
								addTotal(items.size());
							}
							setItems(items);

							recordLoadedSids(items);
						}
						showContent();
					}
				});
			}
		};
		WrkReportService.loadStatistics(callback, getReportType(), startTime, getSubmitStatus(), !byDepart ? null : departIds,
				null, !byDepart ? contactSids : null, getTotal(), 20L);
	}

	/**
	 * A non-empty page appends its rows and keeps paging on; an empty or missing page sets hasMore
	 * to false and stops scroll loading. An error shows a message but leaves hasMore as it was, so
	 * scrolling can try again.
	 */
	@Override
	protected void loadNextPage() {
		List<Long> departIds = new ArrayList<Long>();
		departIds.add(departSid);

		ResultCallback callback = new ResultCallback() {
			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result.isError) {
							showError(result.errorCode);
						} else {
							WrkReportStatResult data = (WrkReportStatResult) result.data;
							if (data != null && data.stats != null && data.stats.size() > 0
									&& data.stats.get(0).items != null && data.stats.get(0).items.size() > 0) {
								WrkReportStat stat = data.stats.get(0);
								showTotal((int) data.totalCount);
								List<WrkReportStatItem> items = stat.items;
								if (items != null) {
									addTotal(items.size());
								}
								appendItems(items);

								recordLoadedSids(items);

								// Example: with total at 20, a page of 20 rows lifts it to 40,
								// which is the offset of the next request.
								setHasMore(true);
							} else {
								setHasMore(false);
							}
						}
					}
				});
			}
		};
		// The loaded ids are copied into a new list, so later changes to loadedSids do not alter
		// the list already passed.
		WrkReportService.loadStatistics(callback, getReportType(), startTime, getSubmitStatus(), !byDepart ? null : departIds,
				new ArrayList<Long>(loadedSids), !byDepart ? contactSids : null, getTotal(), 20L);
	}

	@Override
	protected BaseAdapter createAdapter() {
		// The adapter holds the base class's items list itself, so setItems and appendItems show
		// up once they notify it.
		DepartStatAdapter adapter = new DepartStatAdapter(this, items);
		adapter.setImageWorker(imageWorker);
		return adapter;
	}

	@Override
	protected void onLeftClick() {
		finish();
	}

	@Override
	protected void onRightClick() {
		shareStatistics();
	}

	/**
	 * The date pattern depends on the report type and includes the year only when startTime is not
	 * in the current year; weekly titles also append DateUtils.getWeekInfo. Any type other than
	 * DAILY or WEEKLY is treated as monthly. Status 0 picks the "submitted" text.
	 */
	private String buildTitle() {

		// 日志类型
		String str = null;
		int type = getReportType();
		if (type == WrkReport.ReportType.DAILY.ordinal()) {
			// 周期
			String dateStr = "";
			if (!DateUtils.isThisYear(startTime)) {
				SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format_day_month_year));
				formatter.setTimeZone(DateUtils.getTimeZone());
				dateStr += formatter.format(startTime);
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format_day_month));
				formatter.setTimeZone(DateUtils.getTimeZone());
				dateStr += formatter.format(startTime);
			}
			str = dateStr
					+ (getSubmitStatus() == 0 ? getString(R.string.person_submitted_daily)
							: getString(R.string.person_not_submitted_daily));
		} else if (type == WrkReport.ReportType.WEEKLY.ordinal()) {
			// 周期
			String dateStr = "";
			if (!DateUtils.isThisYear(startTime)) {
				SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format_month_year));
				formatter.setTimeZone(DateUtils.getTimeZone());
				dateStr += formatter.format(startTime);
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format_month));
				formatter.setTimeZone(DateUtils.getTimeZone());
				dateStr += formatter.format(startTime);
			}

			String weekInfo = DateUtils.getWeekInfo(startTime);
			dateStr = dateStr + weekInfo;
			str = dateStr
					+ (getSubmitStatus() == 0 ? getString(R.string.person_submitted_weekly)
							: getString(R.string.person_not_submitted_weekly));
		} else {
			// 周期
			String dateStr = "";
			if (!DateUtils.isThisYear(startTime)) {
				SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format_month_year));
				formatter.setTimeZone(DateUtils.getTimeZone());
				dateStr += formatter.format(startTime);
			} else {
				SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format_month));
				formatter.setTimeZone(DateUtils.getTimeZone());
				dateStr += formatter.format(startTime);
			}
			str = dateStr
					+ (getSubmitStatus() == 0 ? getString(R.string.person_submitted_monthly)
							: getString(R.string.person_not_submitted_monthly));
		}

		// 部门
		str += "(";
		if (byDepart) {
			str += departName;
		} else {
			// For contacts, everything from the last "(" on is cut off, so "X(3)" becomes "X";
			// names without "(" are used whole.
			int length = contactNames.lastIndexOf("(");
			if (length != -1) {// 包含
				str += contactNames.substring(0, length);
			} else {
				str += contactNames;
			}
		}
		str += ")";

		return str;
	}

	/** 分享统计数据 */
	private void shareStatistics() {
		// The type string follows the same daily, weekly or else monthly choice as buildTitle.
		// Either the department fields or the person fields are filled, never both.
		ImJsonParser.ImStatistics stat = new ImJsonParser.ImStatistics();
		{
			int type = getReportType();
			if (type == WrkReport.ReportType.DAILY.ordinal()) {
				stat.type = "dailySubmittedStatistics";
			} else if (type == WrkReport.ReportType.WEEKLY.ordinal()) {
				stat.type = "weeklySubmittedStatistics";
			} else {
				stat.type = "monthlySubmittedStatistics";
			}
			stat.isSubmitted = (getSubmitStatus() == 0);
			stat.date = startTime;
			if (byDepart) {
				stat.departmentSid = departSid;
				stat.departmentName = departName;
			} else {
				stat.personSids = this.contactSids;
				stat.personsName = this.contactNames;
			}
			stat.content = buildTitle();
		}
		ChatTransformHelper.forwardStatistics(this, stat);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position counts the header views, so they are subtracted to index items. The upper-bound
		// check ignores rows past the data, such as anything the list shows below the last item.
		int headerCount = ((ListView) parent).getHeaderViewsCount();
		if (position - headerCount < items.size()) {
			WrkReportStatItem item = items.get(position - headerCount);
			IntentLauncher.PersonNavigator.openPersonDetail(this, item.contact, false);
		}
	}

	/** 获取日志类型 */
	protected abstract int getReportType();

	/** 填写状态，0 表示已提交 */
	protected abstract int getSubmitStatus();

	/**
	 * Draws contact rows. Contacts whose work status is INIT are dimmed, and with submit status 0
	 * rows get day section headers and an HH:mm submit time.
	 */
	private class DepartStatAdapter extends WrkReportBaseAdapter<WrkReportStatItem> {

		private ImageLoader imageLoader;

		private int colorBlackInfo;
		private int alphaBlackInfo;
		private int colorGrayInfo;
		private int alphaGrayInfo;
		private AlphaAnimation fadeInAnimation;
		private AlphaAnimation fadeOutAnimation;

		public DepartStatAdapter(Context context, List<WrkReportStatItem> objects) {
			super(context, objects);
			colorBlackInfo = context.getResources().getColor(R.color.text_color_black_info);
			alphaBlackInfo = context.getResources().getColor(R.color.alpha_text_color_black_info);
			colorGrayInfo = context.getResources().getColor(R.color.text_color_gray_info);
			alphaGrayInfo = context.getResources().getColor(R.color.alpha_text_color_gray_info);
			// Zero-duration animations with fillAfter apply and keep the alpha at once; they stand
			// in for View.setAlpha before Honeycomb.
			fadeInAnimation = new AlphaAnimation(0.5f, 1.0f);
			fadeInAnimation.setFillAfter(true);
			fadeInAnimation.setDuration(0);
			fadeOutAnimation = new AlphaAnimation(1.0f, 0.5f);
			fadeOutAnimation.setFillAfter(true);
			fadeOutAnimation.setDuration(0);

			// The time zone and formatter are only needed for submitted lists. The two calendars
			// are reused on every bind, for comparing days without new allocations.
			if (getSubmitStatus() == 0) {
				timeZone = DateUtils.getTimeZone();
			}
			currentCal = DateUtils.getCalendar();
			previousCal = DateUtils.getCalendar();
			if (getSubmitStatus() == 0) {
				timeFormat = new SimpleDateFormat("HH:mm");
			}
		}

		@Override
		public void setImageWorker(ImageLoader imageLoader) {
			this.imageLoader = imageLoader;
		}

		public class DepartStatViewHolder {

			public ImageView avatarView;
			public TextView nameView;
			public TextView groupView;
			public TextView positionView;
			public View lineView;
			public View lineBottomView;
			public View sectionView;
			public TextView sectionNameView;
			public TextView timeView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DepartStatViewHolder holder;
			// View-holder pattern: a recycled row keeps its holder in the tag. Section and time
			// views are only made visible here when status is 0; bindSection then shows or hides
			// the section per row.
			if (convertView == null) {
				holder = new DepartStatViewHolder();

				convertView = inflater.inflate(R.layout.item_report_contact_with_section, listView, false);
				holder.avatarView = (ImageView) convertView.findViewById(R.id.img_contact_head);
				holder.nameView = (TextView) convertView.findViewById(R.id.txt_contact_name);
				holder.groupView = (TextView) convertView.findViewById(R.id.txt_contact_group);
				holder.positionView = (TextView) convertView.findViewById(R.id.position);
				holder.lineView = (View) convertView.findViewById(R.id.img_line);
				holder.lineBottomView = (View) convertView.findViewById(R.id.img_line_bottom);

				holder.sectionView = (View) convertView.findViewById(R.id.view_section);
				holder.sectionNameView = (TextView) convertView.findViewById(R.id.section_name);
				if (getSubmitStatus() == 0) {
					holder.sectionView.setVisibility(View.VISIBLE);
				}

				holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
				if (getSubmitStatus() == 0) {
					holder.timeView.setVisibility(View.VISIBLE);
				}

				convertView.setTag(holder);
			} else {
				holder = (DepartStatViewHolder) convertView.getTag();
			}

			final WrkReportStatItem item = (WrkReportStatItem) getItem(position);
			Contact contact = item.contact;

			if (getSubmitStatus() == 0) {
				bindSection(position, holder, item);
				// This formatter uses DateUtils.getTimeZone(), as the section titles do.
				if (timeFormat == null) {
					timeFormat = new SimpleDateFormat("HH:mm");
				}
				timeFormat.setTimeZone(DateUtils.getTimeZone());
				holder.timeView.setText(timeFormat.format(item.submitTime));
			}

			// Only the last row shows the bottom divider; other rows hide it, since views are
			// recycled.
			if (position + 1 == getCount()) {
				holder.lineBottomView.setVisibility(View.VISIBLE);
			} else {
				holder.lineBottomView.setVisibility(View.GONE);
			}
			if (contact != null) {
				// pictureCache is keyed by contact server id, so each contact's PictureInfo is
				// built once and reused.
				PictureInfo pi = pictureCache.get(contact.serverId);
				if (pi == null) {
					pi = PictureInfo.newContactSmall(contact.thumbLabel);
					pictureCache.put(contact.serverId, pi);
				}

				// Both branches set alpha and colors explicitly, because a recycled view may still
				// carry the dimmed look of an INIT contact.
				if (contact.workStatus == WorkStatus.INIT) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						holder.avatarView.setAlpha(0.5f);
					} else {
						holder.avatarView.startAnimation(fadeOutAnimation);
					}
					holder.nameView.setTextColor(alphaBlackInfo);
					holder.groupView.setTextColor(alphaGrayInfo);
					holder.positionView.setTextColor(alphaGrayInfo);
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						holder.avatarView.setAlpha(1.0f);
					} else {
						holder.avatarView.startAnimation(fadeInAnimation);
					}
					holder.nameView.setTextColor(colorBlackInfo);
					holder.groupView.setTextColor(colorGrayInfo);
					holder.positionView.setTextColor(colorGrayInfo);
				}

				imageLoader.loadImage(pi, contact.name, holder.avatarView);
				holder.nameView.setText(contact.name);
				holder.groupView.setText(contact.department);
				holder.positionView.setText(contact.post);
				// An empty or null department hides the group text instead of leaving a blank
				// line.
				if (TextUtils.isEmpty(contact.department)) {
					holder.groupView.setVisibility(View.GONE);
				} else {
					holder.groupView.setVisibility(View.VISIBLE);
				}
			}

			return convertView;
		}

		private TimeZone timeZone;
		private Calendar currentCal;
		private Calendar previousCal;
		private SimpleDateFormat timeFormat;

		/**
		 * Row 0 always starts a section. Later rows start one only when their submit day differs
		 * from the row above, so days form single groups only if items arrive sorted by time.
		 * Example: 09:00 and 18:00 on the same day means the second row gets no header and its
		 * line is shown.
		 */
		private void bindSection(int position, DepartStatViewHolder holder, WrkReportStatItem item) {
			if (position == 0) {
				// section
				holder.lineView.setVisibility(View.GONE);
				holder.sectionView.setVisibility(View.VISIBLE);
				holder.sectionNameView.setText(DateUtils.format(item.submitTime,
						getResString(R.string.date_format_day_month), timeZone)
						+ getResString(R.string.submition));
			} else {
				WrkReportStatItem previous = (WrkReportStatItem) getItem(position - 1);
				currentCal.setTimeInMillis(item.submitTime);
				previousCal.setTimeInMillis(previous.submitTime);
				boolean equals = DateUtils.isSameDay(currentCal, previousCal);
				if (!equals) {
					// section
					holder.lineView.setVisibility(View.GONE);
					holder.sectionView.setVisibility(View.VISIBLE);
					holder.sectionNameView
							.setText(DateUtils.format(
									item.submitTime,
									getResString(DateUtils.isThisYear(item.submitTime) ? R.string.date_format_day_month
											: R.string.date_format_day_month_year), timeZone)
									+ getResString(R.string.submition));
				} else {
					// no section
					holder.lineView.setVisibility(View.VISIBLE);
					holder.sectionView.setVisibility(View.GONE);
				}
			}
		}

	}
}
