/*
 * Base screen for creating or editing a customer schedule: content text, one date-time used as
 * both begin and remind time, a remind and repeat fragment, participants and the owning customer.
 * onContentInflated finds the views, parseIntent reads the customer id and decides whether delete
 * shows, and the first onStart runs loadData, which puts in the repeat fragment. The send button
 * calls checkParams, then the subclass's submit; buildSchedule gathers the page values into a
 * Schedule. The customer name loads in a background task keyed by TASK_LOAD_CUSTOMER.
 */
package com.garsadex.pocket.schedule.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.schedule.fragment.BaseRepeatFragment;
import com.garsadex.pocket.schedule.fragment.NewRepeatFragment;
import com.garsadex.pocket.schedule.fragment.OldRepeatFragment;
import com.garsadex.pocket.schedule.fragment.RepeatHost;
import com.garsadex.pocket.schedule.pojo.RemindOption;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.vo.RepeatTypeVo;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.BaseActivity;
import com.garsadex.pocket.uin.widget.FormEditText;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 客户日程的新建与编辑：内容、日程时间（即提醒时间）、提醒与重复（新版 NewRepeatFragment，
 * 关联客户的旧日程用 OldRepeatFragment）、参与人和所属客户。标题栏右侧“发送”先 checkParams 再 submit。
 */
public abstract class CustmScheduleBaseEditActivity extends BaseActivity implements RepeatHost {

	/**
	 * Task id checked in runBackgroundTask and onTaskResult so the customer lookup is handled
	 * here, not by the base class.
	 */
	private static final int TASK_LOAD_CUSTOMER = 101;

	/** 日程所属客户的服务器 id（新建时由 extra_custm_sid 传入，编辑时取自日程） */
	protected long customerServerId;

	/** 服务器时间与本机时间的差 */
	protected long serverTimeOffset;

	protected View contentView;
	protected View emptyTipView;
	protected FormEditText reasonEdit;
	/** 日程时间；extra 为选定的毫秒数，backup 为进入页面时的值 */
	protected TextImageNormalForm addTravelTv;
	protected BaseRepeatFragment repeatFragment;

	/** 进入页面时的参与人 */
	protected final List<Contact> selectedContacts = new ArrayList<Contact>();
	/** 页面上显示（将提交）的参与人 */
	protected final List<Contact> contactItems = new ArrayList<Contact>();
	protected MemberAdapter contactAdapter;

	private TextView customerText;
	private View deleteButton;

	/** true：用旧版重复设置 */
	protected abstract boolean isOldRepeatMode();

	protected abstract int getTitleRes();

	protected abstract void submit();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_custm_schedule_edit;
	}

	@Override
	protected void onContentInflated(View root) {
		super.onContentInflated(root);
		contentView = root.findViewById(R.id.sv_custm_schedule_content);
		reasonEdit = (FormEditText) root.findViewById(R.id.et_schedule_reason);
		addTravelTv = (TextImageNormalForm) root.findViewById(R.id.tinf_custm_schedule_time);
		customerText = (TextView) root.findViewById(R.id.tv_custm_schedule_customer);
		emptyTipView = root.findViewById(R.id.tv_schedule_member_hint);
		deleteButton = root.findViewById(R.id.btn);
		contactAdapter = new MemberAdapter((ViewGroup) root.findViewById(R.id.ll_schedule_members));
	}

	@Override
	protected Intent parseIntent(Intent intent) {
		super.parseIntent(intent);
		// 0 when the extra is absent.
		customerServerId = intent.getLongExtra("extra_custm_sid", 0);
		// 删除按钮只在编辑已有日程时出现
		deleteButton.setVisibility(intent.hasExtra("extra_schedule_sid") ? View.VISIBLE : View.GONE);
		return intent;
	}

	@Override
	protected void initArgs() {
		super.initArgs();
		// Read once here; pickRemindTime adds it to the device clock when no time is picked yet.
		serverTimeOffset = ServerClock.getTimeOffset();
		initFields();
	}

	/** 初始化页面数据（新建时加入创建人自己） */
	protected void initFields() {
	}

	@Override
	protected String getTitleText() {
		return getString(getTitleRes());
	}

	@Override
	protected Object[] getLoadingArgs() {
		// Describes the title bar items in order: a cancel text, the separator marker, then a send
		// text.
		return new Object[] { TextView.class, R.string.title_cancel, TitleBar.separatorMarker, TextView.class,
				R.string.title_send };
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		// initViews runs from here, so a subclass that overrides it has to call super to keep the
		// time and delete clicks wired.
		initViews();
	}

	protected void initViews() {
		addTravelTv.setName(R.string.select_schedule_time);
		addTravelTv.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	protected void initTitleBar() {
		loadingDialog.setCenterTitle(getString(getTitleRes()));
	}

	private boolean dataLoaded;

	/**
	 * The data is loaded on the first start: the repeat fragment put in by loadData gets its views
	 * at once only after the activity has started, and the subclasses fill it right away.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The flag limits loading to the first start; later starts, such as coming back from
		// another screen, load nothing.
		if (!dataLoaded) {
			dataLoaded = true;
			if (checkIntentData()) {
				loadData();
			}
		}
	}

	protected boolean checkIntentData() {
		return true;
	}

	protected void loadData() {
		initRepeatFragment();
	}

	/** 按 isOldRepeatMode 放入新版或旧版的提醒与重复片段（视图立即建好） */
	public void initRepeatFragment() {
		// Each call puts in a new fragment in place of the previous one.
		repeatFragment = isOldRepeatMode() ? new OldRepeatFragment() : new NewRepeatFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_schedule_repeat, repeatFragment).commitNow();
	}

	@Override
	public void onRepeatFragmentReady() {
	}

	@Override
	public Object getRemindTime() {
		// A Long in milliseconds once a time is picked; otherwise whatever the view holds, which
		// checkParams rejects unless it is a Long.
		return addTravelTv.getExtra();
	}

	protected void setRemindTime(Calendar calendar) {
		long time = calendar.getTimeInMillis();
		addTravelTv.setExtra(time);
		// Shown as year-month-day with 24-hour time, in the DateUtils time zone.
		addTravelTv.setValue(DateUtils.format(time, "yyyy-MM-dd HH:mm", DateUtils.getTimeZone()));
		// Only the new repeat fragment is anchored to the chosen time; the old one is not told
		// about it.
		if (repeatFragment instanceof NewRepeatFragment) {
			((NewRepeatFragment) repeatFragment).setAnchorTime(time);
		}
	}

	protected List<RemindOption> getRemindItems() {
		return RemindOption.getRemindOptions(this);
	}

	/** 旧版重复方式：类型与显示名取自 schedule_mode */
	protected RepeatSetting getRepeatSetting(int type) {
		RepeatTypeVo vo = RepeatTypeVo.findByType(this, type);
		// An unknown type falls back to type 1 with the never-repeat label.
		return vo == null ? new RepeatSetting(1, getString(R.string.never_repeat)) : new RepeatSetting(vo.type, vo.label);
	}

	/** 旧版重复频率：index 从 0 开始，频率为 index + 1，频率 1 时不写数字（“每天一次”） */
	protected RepeatRule getRepeatRule(RepeatSetting setting, int index) {
		// Example: index 2 gives frequency 3, and for type 3 every_s_week is filled with "3";
		// index 0 fills the format with an empty string.
		int frequency = index + 1;
		String n = frequency == 1 ? "" : String.valueOf(frequency);
		int format;
		// Types 3, 4 and 5 pick the week, month and year formats; any other type, 1 included, uses
		// the per-day format.
		switch (setting.type) {
		case 3:
			format = R.string.every_s_week;
			break;
		case 4:
			format = R.string.every_s_month;
			break;
		case 5:
			format = R.string.every_s_year;
			break;
		default:
			format = R.string.every_s_day_per_time;
			break;
		}
		return new RepeatRule(frequency, getString(format, n));
	}

	/** 发送前的检查：内容和日程时间都要有 */
	protected boolean checkParams() {
		if (TextUtils.isEmpty(reasonEdit.getTextTrim())) {
			showToastRes(R.string.enter_schedule_content);
			return false;
		}
		// instanceof is also false for null, so an unpicked time stops the send.
		if (!(getRemindTime() instanceof Long)) {
			showToastRes(R.string.not_select_remind_time_yet);
			return false;
		}
		return true;
	}

	protected void loadCustomer() {
		executeTask(TASK_LOAD_CUSTOMER, 0, customerServerId);
	}

	@Override
	protected Object runBackgroundTask(int taskId, int taskType, Object... args) {
		if (taskId == TASK_LOAD_CUSTOMER) {
			try {
				return CustomerService.getCustomer((Long) args[0]);
			} catch (Exception e) {
				// Returned rather than thrown so onTaskResult can tell a failure apart from a null
				// result.
				return e;
			}
		}
		return super.runBackgroundTask(taskId, taskType, args);
	}

	@Override
	protected void onTaskResult(int taskId, int taskType, Object result) {
		if (taskId == TASK_LOAD_CUSTOMER) {
			if (result instanceof Exception) {
				// 网络或服务器错误：客户文字保持原样
			} else if (result == null) {
				showCustomerNotFound();
			} else {
				customerText.setText(((Customer) result).name);
			}
			// Returning keeps this task's result away from the base class handler.
			return;
		}
		super.onTaskResult(taskId, taskType, result);
	}

	protected void showCustomerNotFound() {
		customerText.setText(R.string.customer_not_visible_or_not_exist);
	}

	/** 日程不可见或不存在：提示后关闭页面 */
	protected void showInvalidPrompt(int resId) {
		showToastRes(resId);
		finish();
	}

	/** 加载失败：可重试时显示重试视图 */
	protected void showLoadError(int resId, boolean retry) {
		showToastRes(resId);
		if (retry) {
			setRetryViewVisible(true);
		}
	}

	protected boolean isTextChanged() {
		// True for any non-blank content, not only content that differs from what the page started
		// with.
		return !TextUtils.isEmpty(reasonEdit.getTextTrim());
	}

	protected boolean isTimeChanged() {
		Object now = addTravelTv.getExtra();
		Object before = addTravelTv.getBackup();
		// Both null counts as unchanged; one null and one set, or two different values, count as
		// changed.
		return now == null ? before != null : !now.equals(before);
	}

	protected boolean isRepeatChanged() {
		return repeatFragment != null && repeatFragment.isRepeatChanged();
	}

	protected boolean hasRemindChanged() {
		if (repeatFragment instanceof OldRepeatFragment) {
			OldRepeatFragment old = (OldRepeatFragment) repeatFragment;
			// Only the old fragment reports remind changes here; with the new fragment this
			// returns false.
			return old.getSelection() != old.getDefaultSelection();
		}
		return false;
	}

	protected boolean isContactsChanged() {
		// Compares server ids in list order, so the same people in a different order count as
		// changed; null contacts are skipped.
		return !contactIds(contactItems).equals(contactIds(selectedContacts));
	}

	private static List<Long> contactIds(List<Contact> contacts) {
		List<Long> ids = new ArrayList<Long>();
		for (Contact c : contacts) {
			if (c != null) {
				ids.add(c.serverId);
			}
		}
		return ids;
	}

	/**
	 * 用页面上的值填日程：schedule 为 null 时新建一个关联当前客户的客户日程（模块 4）。
	 */
	protected Schedule buildSchedule(Schedule schedule) {
		if (schedule == null) {
			schedule = new Schedule();
			// New schedules are tied to the current customer through module 4 and relateServerId.
			schedule.relateModule = 4;
			schedule.relateServerId = customerServerId;
			schedule.quitStatus = 0;
		}
		ImJsonParser.ImText text = new ImJsonParser.ImText();
		text.setText(reasonEdit.getTextTrim());
		List<Attachment> attachments = new ArrayList<Attachment>();
		String json = new Gson().toJson(text);
		// The content goes as one text attachment holding the JSON of an ImText, with the JSON
		// string's char count as its length.
		attachments.add(new Attachment(10001, "text", json, json.length(), null));
		schedule.attachments = attachments;
		Object time = getRemindTime();
		// Without a picked time, begin and remind time keep whatever the schedule already had.
		if (time instanceof Long) {
			schedule.remindTime = (Long) time;
			schedule.beginTime = (Long) time;
		}
		if (repeatFragment != null) {
			// The repeat fragment fills in its part after the time fields are set.
			repeatFragment.fillSchedule(schedule);
		}
		schedule.contactIds = contactIds(contactItems);
		// Group ids are reset to an empty list each time.
		schedule.groupIds = new ArrayList<Long>();
		return schedule;
	}

	/** 选择日程时间：先选日期再选时刻 */
	private void pickRemindTime() {
		final Calendar calendar = DateUtils.getCalendar();
		Object current = getRemindTime();
		// Starts from the picked time, otherwise from the device clock corrected by the server
		// offset.
		calendar.setTimeInMillis(current instanceof Long ? (Long) current : System.currentTimeMillis() + serverTimeOffset);
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// Only the date changes here; hour and minute stay until the time dialog sets
				// them.
				calendar.set(year, month, day);
				// The time dialog opens only after a date is set, and runs in 24-hour mode.
				new TimePickerDialog(CustmScheduleBaseEditActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						// Seconds and milliseconds are cleared, so the stored time is always a
						// whole minute.
						DateUtils.clearFields(calendar, new int[] { Calendar.SECOND, Calendar.MILLISECOND });
						setRemindTime(calendar);
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	public void onClick(View v) {
		if (v == addTravelTv) {
			pickRemindTime();
		} else {
			super.onClick(v);
		}
	}

	@Override
	protected void onBackClicked() {
		onBack();
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	/**
	 * Both the title bar back and the system back end up here; the base version just finishes, and
	 * subclasses can override it.
	 */
	protected void onBack() {
		finish();
	}

	@Override
	protected void onRightClicked() {
		// submit runs only when checkParams passes; otherwise checkParams has already shown a
		// toast.
		if (checkParams()) {
			submit();
		}
	}

	/** 参与人列表：每人一行姓名 */
	protected class MemberAdapter {
		private final ViewGroup container;

		MemberAdapter(ViewGroup container) {
			this.container = container;
		}

		public void refresh() {
			// Rebuilds every row from contactItems, so callers have to call refresh after changing
			// that list.
			container.removeAllViews();
			for (Contact contact : contactItems) {
				TextView row = new TextView(CustmScheduleBaseEditActivity.this);
				row.setText(contact.getName());
				// These padding values are raw pixels, not dp.
				row.setPadding(0, 8, 0, 8);
				container.addView(row);
			}
			// The hint shows only when there are no participants.
			emptyTipView.setVisibility(contactItems.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}
}
