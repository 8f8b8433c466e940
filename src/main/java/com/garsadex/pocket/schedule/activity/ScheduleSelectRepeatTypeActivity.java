/*
 * Lets the user choose how a schedule repeats from a wheel of five repeat types and returns the
 * choice to the caller. parseIntent reads the default type, frequency, days and schedule time,
 * then builds the three detail fragments. onDataReady loads the caller's values into the matching
 * fragment, fills the wheel and shows the current type. Each wheel stop swaps the panel under the
 * wheel to day frequency, weekdays, month days or none. Back press builds the result from the
 * wheel position and that fragment's input.
 */
package com.garsadex.pocket.schedule.activity;

import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.Labeled;
import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelScrollListener;
import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView;
import com.garsadex.pocket.schedule.RepeatDayConverter;
import com.garsadex.pocket.schedule.fragment.DayFrequencyFragment;
import com.garsadex.pocket.schedule.fragment.MonthdaysFragment;
import com.garsadex.pocket.schedule.fragment.WeekdaysFragment;
import com.garsadex.pocket.schedule.vo.RepeatTypeVo;
import com.garsadex.pocket.uin.common.BaseScrollActivity;
import com.garsadex.pocket.uin.widget.PlainTextForm;
import com.garsadex.pocket.uin.widget.WheelSelectView;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 选择重复类型
 */
public class ScheduleSelectRepeatTypeActivity extends BaseScrollActivity implements WheelScrollListener {
	// 重复类型
	private ArrayList<Labeled> repeatTypes;
	private FrameLayout frameContainer;
	private PlainTextForm repeatTypeForm;
	private WheelSelectView repeatWheel;

	/**
	 * The fragment now in fl_frag, or null for the no-repeat and yearly positions.
	 */
	private Fragment currentFragment;
	private DayFrequencyFragment dayFragment;
	private WeekdaysFragment weekdaysFragment;
	private MonthdaysFragment monthdaysFragment;

	// 默认模式
	private RepeatTypeVo repeatType;
	// 重复频率
	private int frequency;
	// 重复日期
	private ArrayList<Integer> repeatDays;
	// 日程开始时间
	private long scheduleTime;

	@Override
	protected String getLogTag() {
		return "ScheduleSelectRepeatTypeActivity";
	}

	@Override
	protected boolean isTitleShown() {
		return false;
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_schedule_select_repeat_type;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.staff_schedule_repeat);
	}

	@Override
	protected Object[] getLoadingArgs() {
		return new Object[] { ImageButton.class, R.drawable.new_back_btn };
	}

	@Override
	protected Intent parseIntent(Intent data) {
		super.parseIntent(data);

		// Without a caller-supplied type, the default is the first entry (no repeat). frequency
		// defaults to 1, repeatDays may be null, and scheduleTime defaults to 0.
		repeatType = data.getParcelableExtra("extra_default_repeat_type");
		if (repeatType == null) {
			// repeatTypes is built lazily here or in onDataReady, whichever needs it first, so the
			// default type and the wheel share one list.
			if (repeatTypes == null) {
				repeatTypes = new ArrayList<Labeled>(RepeatTypeVo.getAll(this));
			}
			repeatType = (RepeatTypeVo) repeatTypes.get(0);
		}
		frequency = data.getIntExtra("extra_frequency", 1);
		repeatDays = data.getIntegerArrayListExtra("extra_repeat_days");
		scheduleTime = data.getLongExtra("extra_schedule_time", 0L);
		// The fragments' defaults come from scheduleTime, so they are made once it is read.
		initFragments();

		return data;
	}

	@Override
	protected void findViews() {
		super.findViews();

		frameContainer = (FrameLayout) findViewById(R.id.fl_frag);
		repeatTypeForm = (PlainTextForm) findViewById(R.id.ptf_repeat_type);
		repeatWheel = (WheelSelectView) findViewById(R.id.wsv);

		// The activity listens to the wheel so that onWheelScrollFinished can switch the detail
		// fragment.
		repeatWheel.addScrollListener(this);
		repeatWheel.setParentScrollView(getScrollView());
	}

	/**
	 * Types 2, 3 and 4 overwrite the fragment defaults from initFragments with the caller's
	 * frequency or days. This relies on parseIntent having already created the fragments.
	 */
	@Override
	protected void onDataReady() {
		super.onDataReady();

		// 初始化界面
		if (repeatType.type == 2) {
			// 以重复频率初始化
			dayFragment.setRepeatFrequency(frequency);
		} else if (repeatType.type == 3) {
			// 以repeatDays初始化
			weekdaysFragment.setSelectedDays(repeatDays);
		} else if (repeatType.type == 4) {
			monthdaysFragment.setSelectedDays(repeatDays);
		}

		if (repeatTypes == null) {
			repeatTypes = new ArrayList<Labeled>(RepeatTypeVo.getAll(this));
		}
		repeatWheel.setDatas(repeatTypes);

		// The wheel starts at the caller's type when it equals an entry of repeatTypes.
		int index = repeatTypes.indexOf(repeatType);
		repeatWheel.setCurrentItem(index);

		showRepeatType(index);
	}

	private void initFragments() {
		dayFragment = new DayFrequencyFragment();

		weekdaysFragment = new WeekdaysFragment();
		Calendar scheduleCal = DateUtils.toCalendar(scheduleTime);
		// The schedule's weekday is converted by RepeatDayConverter into the fragment's day
		// values, so weekly repeat defaults to that weekday.
		int scheduleDay = DateUtils.getWeekday(scheduleCal);
		List<Integer> calDays = new ArrayList<Integer>();
		calDays.add(scheduleDay);
		weekdaysFragment.setSelectedDays(RepeatDayConverter.toRepeatWeekdays(calDays));

		int day = scheduleCal.get(Calendar.DAY_OF_MONTH);
		monthdaysFragment = new MonthdaysFragment();
		List<Integer> monthDays = new ArrayList<Integer>();
		// Month days are stored zero-based: a schedule on the 15th preselects 14.
		monthDays.add(day - 1);
		monthdaysFragment.setSelectedDays(monthDays);
	}

	@Override
	public void onBackPressed() {
		// Back does not cancel: it returns RESULT_OK with the current wheel choice.
		finishWithResult();
	}

	@Override
	public void onWheelScrollStarted(WheelView wheel) {
	}

	@Override
	public void onWheelScrollFinished(WheelView wheel) {
		int index = wheel.getCurrentItem();
		showRepeatType(index);
	}

	/**
	 * repeatIndex is a wheel position from 0 to 4; any other value changes nothing.
	 */
	private void showRepeatType(int repeatIndex) {
		switch (repeatIndex) {
			case 0:
				repeatTypeForm.setValue(R.string.repeat_no);
				// Only positions 1 to 3 have a detail fragment, so positions 0 and 4 remove
				// whichever one is showing.
				if (currentFragment != null) {
					hideFragment(currentFragment);
				}
				currentFragment = null;
				break;

			case 1:
				repeatTypeForm.setValue(R.string.repeat_day);
				showFragment(dayFragment);
				currentFragment = dayFragment;
				break;

			case 2:
				repeatTypeForm.setValue(R.string.repeat_week);
				showFragment(weekdaysFragment);
				currentFragment = weekdaysFragment;
				break;
			case 3:
				repeatTypeForm.setValue(R.string.repeat_month);
				showFragment(monthdaysFragment);
				currentFragment = monthdaysFragment;
				break;
			case 4:
				repeatTypeForm.setValue(R.string.repeat_year);
				if (currentFragment != null) {
					hideFragment(currentFragment);
				}
				currentFragment = null;
				break;
		}
	}

	private void showFragment(Fragment target) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// replace swaps out whatever fragment fl_frag holds and tags the new one with its class
		// name.
		transaction.replace(R.id.fl_frag, target, target.getClass().getName());
		FragmentUtils.commit(transaction);
	}

	private void hideFragment(Fragment target) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.remove(target);
		FragmentUtils.commit(transaction);
	}

	protected void finishWithResult() {
		Intent data = new Intent();
		// The modulo keeps the index within the five types: a position of 7 reads as 2, weekly.
		int index = repeatWheel.getCurrentItem() % 5;

		// The chosen type is always sent; frequency or days are added only for positions 1 to 3.
		data.putExtra("extra_repeat_type", (Parcelable) repeatTypes.get(index));

		switch (index) {
			case 0:
			case 4:
				break;

			case 1:
				// Frequency is read only for daily repeat and only after commitInput.
				dayFragment.commitInput();
				data.putExtra("extra_repeat_frequency", dayFragment.getRepeatFrequency());
				break;

			case 2:
				// Weekly and monthly share the extra_repeat_days key, and their days are copied
				// into a new ArrayList for the extra.
				ArrayList<Integer> res = new ArrayList<Integer>(weekdaysFragment.getSelectedDays());
				data.putExtra("extra_repeat_days", res);
				break;
			case 3:
				ArrayList<Integer> list = new ArrayList<Integer>(monthdaysFragment.getSelectedDays());
				data.putExtra("extra_repeat_days", list);
				break;
		}

		setResult(RESULT_OK, data);
		finish();
	}
}
