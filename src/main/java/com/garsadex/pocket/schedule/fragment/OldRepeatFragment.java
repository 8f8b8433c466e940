/*
 * Shows and holds a schedule's remind option and its repeat type, frequency and end time. Setters
 * may run before the view exists: fields keep their values and onCreateView replays them into the
 * four text views. fillSchedule writes the current values into a Schedule. isRepeatChanged
 * compares them with the values passed to the setOriginal methods; an original that is never set
 * stays null, so any non-null current value then counts as changed.
 */
package com.garsadex.pocket.schedule.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.schedule.activity.RepeatRule;
import com.garsadex.pocket.schedule.activity.RepeatSetting;
import com.garsadex.pocket.schedule.pojo.RemindOption;
import com.garsadex.pocket.schedule.pojo.Schedule;

import java.util.ArrayList;
import java.util.List;

/**
 * 旧版（关联客户，relateModule 2）日程的提醒与重复：提醒选项、重复方式、重复频率和截止时间。
 * 页面填入原始值（setOriginal*）后，isRepeatChanged 按原始值判断是否改过。
 */
public class OldRepeatFragment extends BaseRepeatFragment {

	private TextView remindText;
	private TextView repeatText;
	private TextView ruleText;
	private TextView endText;

	private List<RemindOption> remindItems = new ArrayList<RemindOption>();
	private int selection;

	private RepeatSetting repeatSetting;
	private RepeatSetting originalRepeatSetting;
	private RepeatRule repeatRule;
	private RepeatRule originalRepeatRule;
	private Long endTime;
	private Long originalEndTime;
	private boolean repeatEnabled = true;

	/**
	 * Last texts given to the setters, kept so onCreateView can apply them when it runs after
	 * those calls; a null end text means the repeat never ends.
	 */
	private String pendingRepeatText;
	private String pendingRuleText;
	private String pendingEndText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_schedule_repeat_old, container, false);
		remindText = (TextView) view.findViewById(R.id.tv_old_remind);
		repeatText = (TextView) view.findViewById(R.id.tv_old_repeat);
		ruleText = (TextView) view.findViewById(R.id.tv_old_rule);
		endText = (TextView) view.findViewById(R.id.tv_old_end);
		showRemind();
		setRepeatText(pendingRepeatText);
		setRuleText(pendingRuleText);
		endText.setText(pendingEndText == null ? getString(R.string.repeat_all_the_time) : pendingEndText);
		setRepeatEnabled(repeatEnabled);
		return view;
	}

	@Override
	public boolean isDialogShowing() {
		return false;
	}

	@Override
	public void onEndTimeSelected(Long selectedValue, String showString) {
		endTime = selectedValue;
		// Cleared when the end is removed, so a recreated view shows the never-ending label
		// instead of a stale date.
		pendingEndText = selectedValue == null ? null : showString;
		if (endText != null) {
			endText.setText(selectedValue == null ? getString(R.string.repeat_all_the_time) : showString);
		}
	}

	@Override
	public void fillSchedule(Schedule schedule) {
		// Defaults: no setting gives type 1 (no repeat), no rule gives frequency 1, and the end
		// time is 0 when it is unset or the schedule does not repeat; e.g. type 3, rule frequency
		// 2 and end 5000 give 3, 2 and 5000.
		schedule.repeatType = repeatSetting == null ? 1 : repeatSetting.type;
		schedule.repeatFrequency = repeatRule == null ? 1 : repeatRule.frequency;
		schedule.repeatEndTime = endTime == null || schedule.repeatType == 1 ? 0L : endTime;
	}

	@Override
	public boolean isRepeatChanged() {
		// Each pair matches when both are null or equals holds, which compares settings by type,
		// rules by frequency and end times by value.
		return !same(repeatSetting, originalRepeatSetting) || !same(repeatRule, originalRepeatRule)
				|| !same(endTime, originalEndTime);
	}

	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public void setRemindItems(List<RemindOption> items) {
		remindItems = items == null ? new ArrayList<RemindOption>() : items;
		showRemind();
	}

	/** 默认选中预选的那一项（“准时”） */
	public int getDefaultSelection() {
		// Returns the first option flagged selected, or 0 when none is flagged or the list is
		// empty.
		for (int i = 0; i < remindItems.size(); i++) {
			if (remindItems.get(i).selected) {
				return i;
			}
		}
		return 0;
	}

	public void setSelection(int index) {
		selection = index;
		showRemind();
	}

	public int getSelection() {
		return selection;
	}

	private void showRemind() {
		// An index outside the list, or a view not yet created, leaves the text as it was.
		if (remindText != null && selection >= 0 && selection < remindItems.size()) {
			remindText.setText(remindItems.get(selection).label);
		}
	}

	public void setRepeatText(String text) {
		pendingRepeatText = text;
		if (repeatText != null) {
			repeatText.setText(text);
		}
	}

	public void setRuleText(String text) {
		pendingRuleText = text;
		if (ruleText != null) {
			ruleText.setText(text);
		}
	}

	public void setRepeatSetting(RepeatSetting setting) {
		// Only stores the value; the visible text changes only through setRepeatText.
		repeatSetting = setting;
	}

	public void setOriginalRepeatSetting(RepeatSetting setting) {
		originalRepeatSetting = setting;
	}

	public void setRepeatRule(RepeatRule rule) {
		repeatRule = rule;
	}

	public void setOriginalRepeatRule(RepeatRule rule) {
		originalRepeatRule = rule;
	}

	public void setOriginalEndTime(Long time) {
		originalEndTime = time;
	}

	/** 不重复的日程不显示频率与截止时间 */
	public void setRepeatEnabled(boolean enabled) {
		repeatEnabled = enabled;
		// Before the view exists only the flag is stored, and onCreateView applies it later.
		// Hiding the parents removes the whole frequency and end rows.
		if (ruleText != null) {
			int visibility = enabled ? View.VISIBLE : View.GONE;
			((View) ruleText.getParent()).setVisibility(visibility);
			((View) endText.getParent()).setVisibility(visibility);
		}
	}
}
