/*
 * Shows one person's daily-report submissions for a single month: avatar, name, department and
 * post, year and month, the count of submitted days, and a calendar with each submitted day
 * highlighted. onCreate runs readIntent, initTitleBar, initViews and loadContent in that order,
 * since each step uses fields set by the one before. If a contact came in the intent, the screen
 * is filled from the passed submit days. Otherwise getPersonalStat is queried by contactSid for
 * the month. Tapping a calendar day opens that person's daily list for the day, and the title's
 * right button forwards a statistics card to chat.
 */
package com.garsadex.pocket.workreport.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.activity.transform.ChatTransformHelper;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.CalendarView;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.vo.StaffReportStat;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * [日报个人月统计:点击团队日报中的个人进入后的统计图]
 */
public class DailyReportPersonalMonthlyStatActivity extends BaseImageCacheActivity implements View.OnClickListener {

	protected TitleBar titleBar;

	protected ImageView headView;
	protected TextView nameView;
	protected TextView departPosView;
	protected TextView timeUpperView;
	protected TextView timeUnderLargeView;
	protected TextView timeUnderSmallView;
	protected TextView totalWordView;
	protected TextView totalOfView;
	protected TextView reportTypeView;

	protected View contentView;
	protected TextView retryView;

	private CalendarView calendarView;

	/**
	 * Taken from the passed contact's serverId, or else from the sid extra.
	 */
	private long contactSid;
	private Contact contact;
	/**
	 * Month start in epoch milliseconds from the intent, defaulting to 0.
	 */
	private long firstDayOfMonth;

	/**
	 * Day timestamps to highlight, from the intent or replaced by the loaded stat; a null list
	 * from the server becomes an empty list.
	 */
	private List<Long> submitDays;

	/** 每周各天的颜色值:首尾两天为灰色 */
	private String[] weekColors = { "#999999", "#000000", "#000000", "#000000", "#000000", "#000000", "#999999" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily_report_personal_monthly_stat);
		readIntent();
		initTitleBar();
		initViews();
		loadContent();
	}

	private void loadContent() {
		// With a contact, the screen is filled at once. Without one and with a sid of 0 or less,
		// nothing loads, because readIntent is already finishing. Otherwise the forward button is
		// hidden until the stat loads.
		if (this.contact != null) {
			fillContent();
		} else {
			if (contactSid <= 0) {
				return;
			}
			titleBar.hideRightItem(0);
			loadStat();
		}

	}

	/**
	 * [加载数据]
	 **/
	protected void loadStat() {
		// 显示加载中
		showLoading("");
		// Adds a month and zeroes the time but keeps the day of the month, so firstDayOfMonth is
		// expected to be day 1. Example: 1 May 09:00 becomes 1 June 00:00:00.000.
		Calendar c = DateUtils.getCalendar();
		c.setTimeInMillis(firstDayOfMonth);
		c.add(Calendar.MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long monthEnd = c.getTimeInMillis();
		WrkReportService.getPersonalStat(new ResultCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
				// 如果已经结束则不再处理
				if (DailyReportPersonalMonthlyStatActivity.this.isFinishing() || isActivityDestroyed()) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The loading dialog is dismissed on both paths; an error only reveals the
						// retry text.
						dismissLoadingDialog();
						if (result.isError) {
							retryView.setVisibility(View.VISIBLE);
						} else {
							StaffReportStat reportStat = (StaffReportStat) result.data;
							// A null stat leaves the content hidden and shows no retry option.
							if (reportStat != null) {
								submitDays = reportStat.submitDays != null ? reportStat.submitDays : new ArrayList<Long>();
								contact = reportStat.contact;
								fillContent();
								// Forwarding needs the contact, so the button is shown only once
								// it has been loaded.
								titleBar.showRightItem(0);
							}
						}
					}
				});
			}
		}, this.contactSid, WrkReport.ReportType.DAILY.ordinal(), this.firstDayOfMonth, monthEnd);
	}

	@SuppressWarnings("unchecked")
	protected void readIntent() {
		Intent data = getIntent();
		firstDayOfMonth = data.getLongExtra("extra_first_day_of_month", 0);
		contact = data.getParcelableExtra("extra_contact");
		if (contact == null) {
			contactSid = data.getLongExtra("extra_contact_sid", 0);
			// With no contact and no positive sid, a toast is shown and the activity finishes; the
			// return skips reading the submit days.
			if (contactSid <= 0) {
				showToastRes(R.string.person_not_exist);
				finish();
				return;
			}
		} else {
			contactSid = contact.serverId;
		}
		submitDays = (List<Long>) data.getSerializableExtra("extra_day_of_submit");
	}

	protected void initTitleBar() {
		// Back button on the left, forward image button on the right; both are handled in onClick
		// by view id.
		titleBar = TitleBar.createTitleWithListener(this, R.string.daily_report_monthly_stat_personally, this, ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker, ImageButton.class, R.drawable.forward);
	}

	protected void initViews() {
		contentView = findViewById(R.id.ll_content);
		retryView = (TextView) this.findViewById(R.id.tv_touch_to_retry);
		retryView.setOnClickListener(this);
		headView = (ImageView) this.findViewById(R.id.iv_head);
		headView.setOnClickListener(this);
		nameView = (TextView) this.findViewById(R.id.tv_name);
		departPosView = (TextView) this.findViewById(R.id.tv_depart_pos);
		timeUpperView = (TextView) this.findViewById(R.id.tv_time_upper);
		timeUnderLargeView = (TextView) this.findViewById(R.id.tv_time_under_large);
		timeUnderSmallView = (TextView) this.findViewById(R.id.tv_time_under_small);
		totalWordView = (TextView) this.findViewById(R.id.tv_total_word);
		totalOfView = (TextView) this.findViewById(R.id.tv_total_of);
		reportTypeView = (TextView) this.findViewById(R.id.tv_what_type_of_report);
		calendarView = (CalendarView) findViewById(R.id.cv_calendar);
		// The calendar is set to the month of firstDayOfMonth, with every highlighted day drawn in
		// the orange colour set below.
		calendarView.setWeeksColor(Arrays.asList(weekColors));
		Calendar current = DateUtils.getCalendar();
		current.setTimeInMillis(firstDayOfMonth);
		calendarView.setCurrentCalendar(null);
		calendarView.setCurrentMonth(current);
		calendarView.setHighlightColor(CalendarView.DisplayRange.ALL, Color.parseColor("#fe5000"));
		calendarView.setDayClickable(true);
		calendarView.setTitleShown(false);
		calendarView.setLineDrawBetweenRow(true);

		calendarView.setOnDateClickListener(new CalendarView.OnDateClickListener() {

			@Override
			public boolean onDateClick(Calendar now) {
				// The clicked day's timestamp goes to the personal daily list, together with the
				// sid and the name, which is empty while the contact is not loaded.
				long timeStamp = now.getTimeInMillis();
				IntentLauncher.WorkReportNavigator.openPersonalDailyList(DailyReportPersonalMonthlyStatActivity.this, contactSid, contact != null ? contact.name : "", timeStamp);
				return true;
			}

			@Override
			public boolean onBlankClick() {
				// Taps on blank cells are consumed and do nothing.
				return true;
			}
		});
	}

	protected void fillContent() {
		contentView.setVisibility(View.VISIBLE);
		if (contact != null) {
			PictureInfo pictureInfo = PictureInfo.newContactSmall(contact.thumbLabel);
			imageWorker.loadImage(pictureInfo, contact.name, headView);
			nameView.setText(contact.name);

			// If both department and post are empty, the line keeps its layout text. Otherwise
			// they are joined with a space. Example: "Sales" and "Manager" give "Sales Manager",
			// and a post alone gives " Manager" with a leading space.
			boolean isDepartmentNull = TextUtils.isEmpty(contact.department);
			boolean isPostNull = TextUtils.isEmpty(contact.post);
			if (!isDepartmentNull || !isPostNull) {
				departPosView.setText((isDepartmentNull ? "" : contact.department)
						+ (isPostNull ? "" : (" " + contact.post)));
			}
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_format_year));
		dateFormat.setTimeZone(DateUtils.getTimeZone());
		timeUpperView.setText(dateFormat.format(firstDayOfMonth));
		dateFormat = new SimpleDateFormat(getString(R.string.M));
		dateFormat.setTimeZone(DateUtils.getTimeZone());
		timeUnderLargeView.setText(dateFormat.format(firstDayOfMonth));
		timeUnderSmallView.setText(R.string.unit_month);
		totalWordView.setText(R.string.has_submitted);
		totalOfView.setText(submitDays.size() + "");
		reportTypeView.setText(R.string.day_of_report);

		// Each submitted-day timestamp is turned into a DateUtils calendar and highlighted on the
		// calendar.
		for (Long submitDay : submitDays) {
			Calendar calendar = DateUtils.getCalendar();
			calendar.setTimeInMillis(submitDay);
			calendarView.highlightDay(CalendarView.DisplayRange.ALL, calendar);
		}
	}

	private void sendToIm() {
		// Builds a "dailyMonthStatistics" card carrying the month start and the person's sid. The
		// label uses a month-only format for the current year and month-and-year otherwise, then
		// appends the per-day-stat title string to the name and date.
		ImJsonParser.ImStatistics daily = new ImJsonParser.ImStatistics();
		daily.type = "dailyMonthStatistics";
		daily.date = this.firstDayOfMonth;
		daily.personSid = contact.serverId;
		SimpleDateFormat dateFormat;
		if (DateUtils.isThisYear(firstDayOfMonth)) {
			dateFormat = new SimpleDateFormat(getString(R.string.date_format_month));
		} else {
			dateFormat = new SimpleDateFormat(getString(R.string.date_format_month_year));
		}
		dateFormat.setTimeZone(DateUtils.getTimeZone());
		daily.content = contact.name + dateFormat.format(this.firstDayOfMonth) + getString(R.string.daily_report_per_day_stat);
		ChatTransformHelper.forwardStatistics(this, daily);
	}

	private void retry() {
		// The retry text is hidden before loadStat shows loading and queries again.
		retryView.setVisibility(View.GONE);
		loadStat();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// One listener handles the title buttons, the retry text and the avatar, dispatched by
		// view id.
		switch (id) {
			case R.id.view_title_left: {
				finish();
			}
				break;
			case R.id.view_title_right: {
				sendToIm();
			}
				break;
			case R.id.tv_touch_to_retry: {
				retry();
			}
				break;
			case R.id.iv_head:
				if (contact != null) {
					IntentLauncher.PersonNavigator.openPersonDetail(this, contact, false);
				}
				break;
		}
	}
}
