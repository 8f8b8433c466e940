package com.garsadex.pocket.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garsadex.natgas.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The attendance calendar: the weekdays chosen as workdays (0 Sunday to 6 Saturday), the dates
 * excluded from them (holidays) and the dates defined as extra workdays. updateDays works out the
 * workdays from these; they get a round mark, and the display days (the exceptions the owner
 * wants to show) a note: "休" for an excluded day, "班" for a defined one.
 */
public class WorkAttendanceCalendarView extends CalendarView {

	private final List<Integer> selectionWeeks = new ArrayList<Integer>();
	private final List<Calendar> excludeDays = new ArrayList<Calendar>();
	private final List<Calendar> defineDays = new ArrayList<Calendar>();
	private final Set<Integer> displayKeys = new HashSet<Integer>();
	private final Set<Integer> excludeKeys = new HashSet<Integer>();
	private final Set<Integer> defineKeys = new HashSet<Integer>();

	public WorkAttendanceCalendarView(Context context) {
		this(context, null);
	}

	public WorkAttendanceCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The weekdays that are workdays, 0 for Sunday to 6 for Saturday. */
	public void setSelectionWeeks(List<Integer> weeks) {
		selectionWeeks.clear();
		if (weeks != null) {
			selectionWeeks.addAll(weeks);
		}
	}

	public void addExcludeDay(Calendar day) {
		excludeDays.add((Calendar) day.clone());
	}

	public void clearExcludeDays() {
		excludeDays.clear();
	}

	/** The excluded (holiday) dates. */
	public List<Calendar> getExceptDays() {
		return excludeDays;
	}

	public void setDefineDays(List<Calendar> days) {
		defineDays.clear();
		if (days != null) {
			defineDays.addAll(days);
		}
	}

	public void clearDefineDays() {
		defineDays.clear();
	}

	/** The dates defined as workdays. */
	public List<Calendar> getSelectDays() {
		return defineDays;
	}

	/** The dates whose note is shown. */
	public void setDisplayDays(List<Calendar> days) {
		displayKeys.clear();
		if (days != null) {
			for (Calendar day : days) {
				displayKeys.add(dayKey(day));
			}
		}
	}

	public void clearDisplayDays() {
		displayKeys.clear();
	}

	/** Works the day states out again from the weeks, excluded and defined dates. */
	public void updateDays() {
		excludeKeys.clear();
		for (Calendar day : excludeDays) {
			excludeKeys.add(dayKey(day));
		}
		defineKeys.clear();
		for (Calendar day : defineDays) {
			defineKeys.add(dayKey(day));
		}
	}

	private boolean isWorkday(Calendar day) {
		int key = dayKey(day);
		if (defineKeys.contains(key)) {
			return true;
		}
		return !excludeKeys.contains(key) && selectionWeeks.contains(day.get(Calendar.DAY_OF_WEEK) - 1);
	}

	@Override
	protected int dayMarkColor(Calendar day) {
		if (isWorkday(day)) {
			return getResources().getColor(R.color.attendance_workday_mark);
		}
		return super.dayMarkColor(day);
	}

	@Override
	protected String dayNote(Calendar day) {
		int key = dayKey(day);
		if (!displayKeys.contains(key)) {
			return null;
		}
		if (excludeKeys.contains(key)) {
			return getResources().getString(R.string.attendance_calendar_rest);
		}
		if (defineKeys.contains(key)) {
			return getResources().getString(R.string.attendance_calendar_work);
		}
		return null;
	}
}
