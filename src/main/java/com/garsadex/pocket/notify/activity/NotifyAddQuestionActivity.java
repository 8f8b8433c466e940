/*
 * Collects one question and an expiry time and hands them back to the calling screen as a result
 * intent, or hands back a delete flag instead. onCreate runs its steps in a fixed order: extras
 * are read first, because the bind flag picks the delete label and the title bar style, and
 * applyData needs the title bar that initViews builds. The expiry is picked in a wheel dialog
 * limited to today up to a configured number of days ahead, and confirm rejects a time earlier
 * than the server clock. Every path that returns data uses RESULT_OK.
 */
package com.garsadex.pocket.notify.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.CalendarWheelDialog;
import com.garsadex.pocket.uin.widget.FormTips;
import com.garsadex.pocket.uin.widget.IsolatedFormButton;
import com.garsadex.pocket.uin.widget.TextEditableForm;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.uin.widget.WheelDialog;
import com.garsadex.pocket.uin.widget.WheelDialog.OnWheelConfirmListener;
import com.garsadex.pocket.utils.CalendarUtils;
import com.garsadex.pocket.utils.DateUtils;

import java.util.Calendar;

/**
 * [view:] UI：通知 -> 添加问题
 * 
 */
public class NotifyAddQuestionActivity extends BaseFragmentActivity implements OnClickListener {

	/** 问题 */
	private String question;
	/** 表单：问题 */
	private TextEditableForm questionForm;
	/** 表单：错误提示 */
	private FormTips tipsForm;
	/** 表单：截止时间 */
	private TextImageNormalForm expireForm;
	/** 表单：删除按钮 */
	private IsolatedFormButton deleteButton;
	/** 截止时间 */
	private long expireTime;
	/** 标题栏 */
	private TitleBar titleBar;
	/** 标记：是否绑定问题 */
	private boolean bindQuestion;

	/** 日历的日期示例格式 */
	private String dateFormat;
	/** 星期名称数组 */
	private String[] weekNames;
	/** 今天开始时间，用于显示今天的特殊处理 */
	private long todayStart;
	/** 今天截至时间，用于显示今天的特殊处理 */
	private long todayEnd;

	/**
	 * Number of days ahead, read once from the application's resources when the class loads, that
	 * sets the latest day the expiry picker offers.
	 */
	private static final int expireDaySpace = MoaApplication.getInstance().getResources().getInteger(R.integer.notice_expire_date_space);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_add_question);
		readExtras();
		initViews();
		bindListeners();
		applyData();
	}

	private void readExtras() {
		Intent intent = getIntent();
		this.question = intent.getStringExtra("key_question");
		this.expireTime = intent.getLongExtra("key_expire", 0);
		// A missing expire extra reads as 0, so the default applies: the end of the day three days
		// from now.
		if (expireTime == 0) {
			this.expireTime = getDefaultExpire();
		}
		// When true, the incoming question is locked for editing and deleting it needs a
		// confirmation.
		this.bindQuestion = intent.getBooleanExtra("key_is_bind_question", false);
	}

	private void initViews() {
		questionForm = (TextEditableForm) findViewById(R.id.form_question);
		tipsForm = (FormTips) findViewById(R.id.form_tips_question);
		expireForm = (TextImageNormalForm) findViewById(R.id.form_expire);
		deleteButton = (IsolatedFormButton) findViewById(R.id.form_btn_delete);

		// 表单：问题
		questionForm.setName(R.string.notice_add_question_label);
		questionForm.setHint(R.string.notice_add_question_input_tip);
		questionForm.setupInputStyle();
		questionForm.showTopDivider(true);
		questionForm.showBottomDivider(true);
		// 表单：提示
		tipsForm.setTips(R.string.notice_add_question_tip);
		// 表单：截至时间
		expireForm.setName(R.string.notice_add_vote_expire);
		expireForm.initNormalStyle();
		expireForm.showTopDivider(true);
		expireForm.showBottomDivider(true);
		// 表单：删除按钮
		deleteButton.showTopDivider(true);
		deleteButton.showBottomDivider(true);
		// A bound question gets the delete-all label; otherwise the plain delete label.
		if (bindQuestion) {
			deleteButton.setText(R.string.notice_add_question_delete_all);
		} else {
			deleteButton.setText(R.string.delete);
		}

		// 标题
		OnClickListener titleListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.view_title_left:
					finish();
					break;
				case R.id.view_title_right:
					submit();
					break;
				}
			}
		};
		// The bound case shows a back image on the left instead of cancel text; in both cases the
		// left item finishes and the right item submits.
		if (bindQuestion) {
			titleBar = TitleBar.createTitleWithListener(this, R.string.notice_add_question_title, titleListener, ImageButton.class,
					R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class, R.string.finish);
		} else {
			titleBar = TitleBar.createTitleWithListener(this, R.string.notice_add_question_title, titleListener, TextView.class,
					R.string.cancel, TitleBar.separatorMarker, TextView.class, R.string.finish);
		}
	}

	private void bindListeners() {
		expireForm.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	private void applyData() {
		// Only a non-empty incoming question fills the form and shows the delete button, so
		// locking happens only when a bound question was passed in.
		if (!TextUtils.isEmpty(question)) {
			fillQuestion();
			if (bindQuestion) {
				// 锁定编辑
				lockEditing();
			}
		}
		showExpireDate();
	}

	private void lockEditing() {
		// Removing the right item takes away the finish action, so a locked question cannot be
		// submitted again.
		titleBar.hideRightItem(0);
		questionForm.setEnabled(false);
		expireForm.setEnabled(false);
	}

	/** 显示截止时间 */
	private void showExpireDate() {
		expireForm.setValue(DateUtils.formatDateTime(expireTime));
		// The tag keeps the expiry as a Long that submit reads back, so it must be set together
		// with the shown text.
		expireForm.setTag(expireTime);
	}

	/**
	 * 获得默认截止时间
	 */
	private long getDefaultExpire() {
		return CalendarUtils.getDayEnd(3).getTimeInMillis();
	}

	private void fillQuestion() {
		questionForm.setValue(question);
		// Puts the cursor after the filled text.
		questionForm.setSelection(questionForm.getValue().length());
		deleteButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void finish(){
		super.finish();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.form_expire://预计截至时间
			showExpireDialog();
			break;
		case R.id.form_btn_delete://删除
			deleteQuestion();
			break;
		}
	}

	/** 显示问题截至时间 */
	private void showExpireDialog() {
		if (weekNames == null) {
			weekNames = this.getResources().getStringArray(R.array.sign_week_arrays);
		}
		Calendar min = CalendarUtils.getDayStart(0);
		Calendar max = CalendarUtils.getDayStart(expireDaySpace);
		// readExtras replaces a zero expiry with the default, so the picker normally starts at the
		// current expiry.
		Calendar init = (expireTime == 0 ? CalendarUtils.getCalendarAfterDays(0) : DateUtils.toCalendar(expireTime));
		// Cached for the formatter, which labels a DATE entry as today when its time falls in the
		// half-open range from today's start to today's end.
		todayStart = min.getTimeInMillis();
		todayEnd = CalendarUtils.getDayEnd(0).getTimeInMillis();
		CalendarWheelDialog dialog = new CalendarWheelDialog(this, min, max, init, new int[] { Calendar.DATE, Calendar.HOUR_OF_DAY,
				Calendar.MINUTE }, new int[] { 2, 1, 1}, new CalendarWheelDialog.DateTimeFormatter() {
			@Override
			public String format(int num, Calendar calendar, boolean show, int field) {
				String dateTime = null;
				long time = calendar.getTimeInMillis();
				switch (field) {
				case Calendar.DATE: // 日
					if (time >= todayStart && time < todayEnd) {
						dateTime = getString(R.string.today);
					} else {
						// The date format is loaded on first use. The week name index is
						// DAY_OF_WEEK minus 1 because Calendar.SUNDAY is 1, so a Sunday maps to
						// index 0.
						dateTime = DateUtils.format(calendar.getTimeInMillis(),
								(dateFormat == null ? (dateFormat = getString(R.string.date_format_day_month)) : dateFormat), DateUtils.getLocale())
								+ "  " + weekNames[calendar.get(Calendar.DAY_OF_WEEK) - 1];
					}

					break;
				case Calendar.HOUR_OF_DAY: // 时
				case Calendar.MINUTE: // 分钟
					// Hour and minute wheels show the raw number, with no zero padding.
					dateTime = String.valueOf(num);
					break;
				}
				return dateTime;
			}
		}, true);
		dialog.setTitle(R.string.notice_expire_dialog_label);
		dialog.setOnConfirmListener(new OnWheelConfirmListener() {
			@Override
			public boolean onConfirm(Context context, WheelDialog wheelDialog, int... which) {
				CalendarWheelDialog dialog = (CalendarWheelDialog) wheelDialog;
				Calendar calendar = dialog.getCalendar();
				// Clears seconds and milliseconds so the stored expiry falls on a whole minute.
				DateUtils.clearFields(calendar, new int[] { Calendar.SECOND, Calendar.MILLISECOND });
				long endTime = calendar.getTimeInMillis();
				// The check uses server time, not the device clock. Returning false keeps the
				// dialog open so the user can pick again.
				if (endTime < ServerClock.getServerTime()) {
					showCenterToastRes(R.string.notice_new_tip_end_date_too_early);
					return false;
				}
				expireTime = endTime;
				expireForm.setValue(DateUtils.formatDateTime(endTime));
				expireForm.setTag(endTime);
				return true;
			}
		});
		dialog.show();
	}

	private void submit() {
		// Whitespace-only input counts as empty because the trimmed value is checked. A null tag
		// means no expiry was ever set.
		if (TextUtils.isEmpty(questionForm.getValueTrim())) {
			showErrorTip(getString(R.string.notice_add_question_tip_empty_question));
		} else if (expireForm.getTag() == null) {
			showErrorTip(getString(R.string.notice_expire_tip_empty));
		} else {
			Intent intent = new Intent();
			intent.putExtra("key_question", questionForm.getValueTrim());
			// The cast matches the Long tag set by showExpireDate or by the confirm listener.
			intent.putExtra("key_expire", (Long) expireForm.getTag());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/** 删除问题 */
	private void deleteQuestion() {
		// Skipped once the activity is finishing, so no second result or dialog is produced.
		if (isFinishing()) {
			return;
		}
		// A bound question needs confirmation before the delete result is sent; an unbound one
		// returns it at once. Both set key_is_delete to true with RESULT_OK.
		if (bindQuestion) {
			final MoaAlertDialog dialog = new MoaAlertDialog(this);
			dialog.setPositiveText(getString(R.string.yes));
			dialog.setNegativeText(getString(R.string.no));
			dialog.setMessage(getString(R.string.notice_add_question_delete_all_dialog_content));
			dialog.setPositiveListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent data = new Intent();
					data.putExtra("key_is_delete", true);
					setResult(RESULT_OK, data);
					// Dismissed before finish so the dialog does not stay attached to the closing
					// activity.
					dialog.dismiss();
					finish();
				}
			});
			dialog.show();
		} else {
			Intent data = new Intent();
			data.putExtra("key_is_delete", true);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private void showErrorTip(String msg) {
		// No toast is shown while the activity is finishing.
		if (isFinishing()) {
			return;
		}
		showCenterToast(msg);
	}
}
