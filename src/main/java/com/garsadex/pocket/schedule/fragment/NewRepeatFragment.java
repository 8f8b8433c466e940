/*
 * Edits a schedule's repeat rule: a type id, a frequency, zero-based selected days and an end
 * time, all shown through a NewRepeatLayout. A click on the mode row opens a type selector and a
 * click on the end row opens a single-select end picker; their results come back through
 * onActivityResult, update the fields and then refresh the layout text. The attached context must
 * be both a RepeatHost and a BaseFragmentActivity, which supply the reminder time and toasts.
 * fillSchedule writes the fields into a Schedule, and isRepeatChanged compares them with snapshots
 * taken by saveOriginalRepeat and saveOriginalEndTime.
 */
package com.garsadex.pocket.schedule.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.comparator.IntegerAscComparator;
import com.garsadex.pocket.schedule.RepeatDayConverter;
import com.garsadex.pocket.schedule.ScheduleNavigator;
import com.garsadex.pocket.schedule.activity.ScheduleBaseSubmitActivity;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.vo.RepeatTypeVo;
import com.garsadex.pocket.schedule.widget.NewRepeatLayout;
import com.garsadex.pocket.utils.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 日程重复页面
 */
public class NewRepeatFragment extends BaseRepeatFragment {
	/**
	 * Request codes that let onActivityResult tell the type selector result from the end picker
	 * result.
	 */
	private static final int REQ_REPEAT_TYPE_CODE = 10000;
	private static final int REQ_END_TIME_CODE = REQ_REPEAT_TYPE_CODE + 1;

	// 重复模式
	protected RepeatTypeVo repeatType;
	// 频率，有些模式需要
	private int frequency;
	// 星期/每月哪几天重复，从0开始
	private ArrayList<Integer> selectedDays;
	// 重复截止时间，为0时无节制重复
	public long endTimeMillis;
	// 重复类型中cell上的左侧文字展示基准值
	private long anchorTime;
	// 控件
	private NewRepeatLayout repeatLayout;
	// 类型
	private int repeatTypeId;

	/**
	 * When false, refreshEndValue resets endTimeMillis to 0, so an end time loaded from outside
	 * needs setHasEndTime(true) before the next refresh.
	 */
	private boolean hasEndTime;

	private BaseFragmentActivity activity;

	private RepeatHost host;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Both casts throw ClassCastException if the context lacks either type.
		host = (RepeatHost) activity;
		this.activity = (BaseFragmentActivity) activity;
	}

	@Override
	public boolean isDialogShowing() {
		if (repeatLayout.isModeDialogShowing() || repeatLayout.isEndDialogShowing()) {
			return true;
		}
		return false;
	}

	public void showModeDialog() {
		repeatLayout.showModeDialog();
	}

	public void showEndDialog() {
		repeatLayout.showEndDialog();
	}

	@Override
	public void onEndTimeSelected(Long selectedValue, String showString) {
		// Null means repeat without end; the end time is cleared as well as the layout.
		if (selectedValue == null) {
			hasEndTime = false;
			endTimeMillis = 0L;
			repeatLayout.setEndValue(R.string.repeat_all_the_time);
			repeatLayout.setEndExtra(null);
		} else {
			// This branch leaves hasEndTime as it is, so the value survives a later
			// refreshEndValue only if hasEndTime is already true.
			endTimeMillis = selectedValue;
			repeatLayout.setEndValue(showString);
			repeatLayout.setEndExtra(selectedValue);
		}
	}

	public long getEndTime() {
		return endTimeMillis;
	}

	@Override
	public void fillSchedule(Schedule schedule) {
		schedule.repeatType = repeatTypeId;
		schedule.repeatFrequency = frequency;
		// Only types 3 and 4 convert the zero-based selectedDays into the stored day form; for
		// other types schedule.repeatDays keeps whatever it already held.
		if (repeatTypeId == 3) {

			List<Integer> repeatDays = RepeatDayConverter.toCalendarWeekdays(selectedDays);
			schedule.repeatDays = repeatDays;
		} else if (repeatTypeId == 4) {
			List<Integer> repeatDays = RepeatDayConverter.toOneBasedMonthDays(selectedDays);
			schedule.repeatDays = repeatDays;
		}
		schedule.repeatEndTime = endTimeMillis;
	}

	@Override
	protected View createContentView(LayoutInflater layoutInflater, boolean restored) {
		return layoutInflater.inflate(R.layout.frag_schedule_repeat_new, null);
	}

	@Override
	protected void initViews(View contentView) {
		super.initViews(contentView);
		repeatLayout = (NewRepeatLayout) contentView.findViewById(R.id.orl_repeat_new);
		repeatLayout.setOnModeClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onModeClick();
			}
		});
		repeatLayout.setOnEndClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onEndClick();
			}
		});
	}

	protected void onModeClick() {
		// 重复类型选择页面
		ScheduleNavigator.openRepeatTypeSelectorFromFragment(this, repeatType, frequency, selectedDays, anchorTime,
				REQ_REPEAT_TYPE_CODE);
	}

	protected void onEndClick() {
		// 结束时间选择页面
		ScheduleBaseSubmitActivity.TimeRange tr = new ScheduleBaseSubmitActivity.TimeRange();
		Object startTime = host.getRemindTime();
		// The picker needs a Long reminder time as its start; anything else shows a toast and
		// opens nothing.
		if (startTime == null || !(startTime instanceof Long)) {
			activity.showCenterToastRes(R.string.not_select_remind_time_yet);
			return;
		}
		Long endOfRepeat = (Long) repeatLayout.getEndExtra();
		// With no end chosen yet, the range's end starts at the reminder time.
		tr.endTime = endOfRepeat == null ? (Long) startTime : endOfRepeat;
		tr.startTime = (Long) startTime;
		ArrayList<Serializable> repeatTypeList = new ArrayList<Serializable>();
		repeatTypeList.add(getString(R.string.repeat_all_the_time));
		// The second option shows the current end date as yyyy-MM-dd in parentheses when one
		// exists, and the preselected index below is 1 in that case and 0 otherwise.
		repeatTypeList.add(getString(R.string.date_of_end)
				+ (endOfRepeat == null ? "" : "(" + DateUtils.format(endOfRepeat, "yyyy-MM-dd", DateUtils.getTimeZone()) + ")"));
		IntentLauncher.SelectorNavigator.startSingleSelectFragmentForm(this, getString(R.string.end_of_repeat),
				repeatTypeList, endOfRepeat != null ? 1 : 0, null, new ScheduleBaseSubmitActivity.EndTimeSelectListener(), tr,
				IntentLauncher.SelectorNavigator.ButtonType.IMAGE_BUTTON, R.drawable.new_back_btn, false, null, 0,
				new ScheduleBaseSubmitActivity.RepeatEndSelectListener(), 1, TextUtils.TruncateAt.MIDDLE, false, true,
				REQ_END_TIME_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored, so a cancelled picker leaves every field
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQ_REPEAT_TYPE_CODE:
				handleRepeatTypeResult(data);
				break;
			case REQ_END_TIME_CODE:
				handleEndOfRepeatResult(data);
				break;
			}
		}
	}

	private void handleEndOfRepeatResult(Intent data) {
		// A result without the extra clears the end time, and refreshEndValue then shows the
		// repeat-all-the-time text.
		if (data.hasExtra("extra_end_of_repeat")) {
			hasEndTime = true;
			endTimeMillis = data.getLongExtra("extra_end_of_repeat", 0L);
			refreshEndValue();
		} else {
			hasEndTime = false;
			endTimeMillis = 0L;
			refreshEndValue();
		}
	}

	/**
	 * 处理重复类型页面回传数据
	 */
	private void handleRepeatTypeResult(Intent data) {
		// Types 2 and 5 set frequency (type 5 always to 1) and types 3 and 4 replace selectedDays;
		// whatever a type does not set keeps its earlier value, so switching from type 3 to 2
		// leaves the old days in place.
		RepeatTypeVo selectedType = data.getParcelableExtra("extra_repeat_type");
		// 如果用户选择了需要重复频率的模式，那么就获得已经选择的频率值
		if (selectedType.type == 2) {
			frequency = data.getIntExtra("extra_repeat_frequency", 1);
		}
		// 如果用户选择了每周/每月的某几天重复，那么获得已经选择的天数
		else if (selectedType.type == 3 || selectedType.type == 4) {
			ArrayList<Integer> sds = data.getIntegerArrayListExtra("extra_repeat_days");
			// Sorting fixes the display order and the order isRepeatChanged compares, e.g. [4, 0,
			// 2] becomes [0, 2, 4]; the result must carry extra_repeat_days for these types, since
			// a null list cannot be sorted.
			Collections.sort(sds, new IntegerAscComparator());
			selectedDays = sds;
		} else if (selectedType.type == 5) {
			frequency = 1;
		}
		this.repeatType = selectedType;
		// repeatTypeId is kept in step with repeatType because fillSchedule and isRepeatChanged
		// read only the id.
		repeatTypeId = repeatType.type;
		refreshModeValue();
	}

	public void refreshModeValue() {
		RepeatTypeVo selectedType = repeatType;
		int frequen = frequency;
		ArrayList<Integer> selectedDay = selectedDays;
		// Type 1 hides the end row and every other type shows it; type ids outside 1 to 5 leave
		// the mode text unchanged.
		if (selectedType.type == 1) {
			repeatLayout.setEndVisible(false);
			repeatLayout.setModeValue(getString(R.string.never_repeat));
		} else {
			repeatLayout.setEndVisible(true);
			if (selectedType.type == 2) {
				// 按天多少重复：每2天重复一次
				repeatLayout.setModeValue(describeFrequency(frequen));
			} else if (selectedType.type == 3) {
				// 按周的哪天重复
				List<Integer> days = selectedDay;
				repeatLayout.setModeValue(describeWeekDays(days));
			} else if (selectedType.type == 4) {
				// 按月的哪天重复：每5号重复
				List<Integer> days = selectedDay;
				repeatLayout.setModeValue(describeMonthDays(days));
			} else if (selectedType.type == 5) {
				// 按年重复
				repeatLayout.setModeValue(getString(R.string.every_one_year_a_time));
			}
		}
		refreshEndValue();
	}

	public void setHasEndTime(boolean hasEndTime) {
		this.hasEndTime = hasEndTime;
	}

	protected void refreshEndValue() {
		if (!hasEndTime) {
			repeatLayout.setEndValue(R.string.repeat_all_the_time);
			repeatLayout.setEndExtra(null);
			endTimeMillis = 0L;
		} else {
			String dateText = DateUtils.format(endTimeMillis, "yyyy-MM-dd", DateUtils.getTimeZone());
			repeatLayout.setEndValue(dateText);
			repeatLayout.setEndExtra(endTimeMillis);
		}
	}

	protected String describeFrequency(int multiplier) {
		// For example, 1 gives the every_one_day_a_time string and 3 gives every_n_day_a_time
		// formatted with 3.
		if (multiplier == 1) {
			return getString(R.string.every_one_day_a_time);
		}
		return getString(R.string.every_n_day_a_time, multiplier);
	}

	/**
	 * Builds the every-prefix followed by comma-separated weekday names; days are zero-based
	 * indexes into week_time_arrrays, e.g. [0, 2] yields prefix + names[0] + comma + names[2], and
	 * each index must lie inside the array.
	 */
	protected String describeWeekDays(List<Integer> days) {
		StringBuilder daysGroup = new StringBuilder();
		String[] daysNames = getResources().getStringArray(R.array.week_time_arrrays);
		daysGroup.append(getString(R.string.staff_schedule_every));
		String comma = null;
		for (int i = 0; i < days.size(); i++) {
			Integer selectedDay = days.get(i);
			if (i > 0) {
				if (comma == null) {
					comma = getString(R.string.comma);
				}
				daysGroup.append(comma);
			}
			daysGroup.append(daysNames[selectedDay]);
		}
		return daysGroup.toString();
	}

	/**
	 * Days are zero-based and shown plus one, e.g. [4, 14] yields the every-month prefix, 5 and
	 * the unit, a comma, then 15 and the unit; the comma and unit strings are loaded on first use.
	 */
	protected String describeMonthDays(List<Integer> monthDays) {
		StringBuilder daysGroup = new StringBuilder();
		daysGroup.append(getString(R.string.staff_schedule_every_month));
		String comma = null;
		String ri = null;
		for (int i = 0; i < monthDays.size(); i++) {
			int day = monthDays.get(i);
			if (i > 0) {
				if (comma == null) {
					comma = getString(R.string.comma);
				}
				daysGroup.append(comma);
			}
			// The assignment inside the ternary loads the unit string once and reuses it for later
			// days.
			daysGroup.append((day + 1) + (ri == null ? (ri = getString(R.string.unit_ri)) : ri));
		}
		return daysGroup.toString();
	}

	/**
	 * Call before setSelectedDays, which converts days according to repeatTypeId.
	 */
	public void setRepeatType(RepeatTypeVo v) {
		repeatType = v;
		repeatTypeId = v.type;
	}

	public RepeatTypeVo getRepeatType() {
		return repeatType;
	}

	public void setRepeatFrequency(int v) {
		frequency = v;
	}

	public void setSelectedDays(ArrayList<Integer> v) {
		// Converts stored days back to zero-based positions; for type ids other than 3 and 4
		// selectedDays is left as it was.
		if (repeatTypeId == 3) {
			selectedDays = new ArrayList<Integer>(RepeatDayConverter.toRepeatWeekdays(v));
		} else if (repeatTypeId == 4) {
			selectedDays = new ArrayList<Integer>(RepeatDayConverter.toZeroBasedMonthDays(v));
		}
	}

	public void setAnchorTime(long v) {
		anchorTime = v;
	}

	// 编辑前记下的重复设置，用来判断是否改过
	private int originalTypeId;
	private int originalFrequency;
	private ArrayList<Integer> originalDays;
	private long originalEndTime;

	/**
	 * 以页面当前的提醒时间作为重复类型选择页的基准时间。
	 */
	public void initRemind() {
		Object remindTime = host.getRemindTime();
		// Only a Long reminder time replaces the anchor; otherwise the previous anchorTime stays.
		if (remindTime instanceof Long) {
			anchorTime = (Long) remindTime;
		}
	}

	public void saveOriginalRepeat() {
		originalTypeId = repeatTypeId;
		originalFrequency = frequency;
		// The days are copied so the snapshot does not change when the contents of selectedDays
		// do.
		originalDays = selectedDays == null ? null : new ArrayList<Integer>(selectedDays);
	}

	public void saveOriginalEndTime() {
		originalEndTime = endTimeMillis;
	}

	@Override
	public boolean isRepeatChanged() {
		// A changed type or end time counts at once; after that only the field the type uses is
		// compared, so for types 1 and 5 a different frequency or day list is not a change. Lists
		// compare element by element: [0, 2] against [0, 2] is unchanged, [0, 2] against [2, 0] is
		// changed.
		if (repeatTypeId != originalTypeId || endTimeMillis != originalEndTime) {
			return true;
		}
		if (repeatTypeId == 2) {
			return frequency != originalFrequency;
		}
		if (repeatTypeId == 3 || repeatTypeId == 4) {
			return selectedDays == null ? originalDays != null : !selectedDays.equals(originalDays);
		}
		return false;
	}
}
