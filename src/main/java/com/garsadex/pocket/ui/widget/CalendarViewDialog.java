/*
 * Keeps a map of chosen days, keyed by each day's midnight in milliseconds, and shows it in a
 * CalendarView subclass that colours chosen days and labels them all day, morning or afternoon.
 * Each date tap advances that day through the toggle cycle and redraws the calendar.
 * setSelectedDays loads the starting state. getSelectedDays and getSelectedDayCount read the
 * current state, usually from the listener set with setOnConfirmClickListener.
 */
package com.garsadex.pocket.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dialog for choosing days, each whole or half: a tap on a day chooses it all day, the next
 * taps make it the morning, the afternoon, and not chosen again. The confirm button runs the
 * owner's listener, which reads the chosen days and their count (half days count 0.5).
 */
public class CalendarViewDialog extends Dialog {

	/**
	 * Maps a day's midnight millis to its type; a missing key means the day is not chosen, and
	 * insertion order is the tap order rather than date order.
	 */
	private final Map<Long, Integer> chosen = new LinkedHashMap<Long, Integer>();
	private final CalendarView calendarView;
	private final TextView confirmView;

	public CalendarViewDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		// The overrides read chosen each time the calendar asks, so a redraw is enough to show a
		// change.
		calendarView = new CalendarView(context) {
			@Override
			protected int dayMarkColor(Calendar day) {
				// Unchosen days get 0 instead of the selected colour.
				return chosen.containsKey(midnight(day)) ? getResources().getColor(R.color.calendar_dialog_selected) : 0;
			}

			@Override
			protected String dayNote(Calendar day) {
				// Unchosen days get no note; the default branch labels all day and any other
				// stored type.
				Integer type = chosen.get(midnight(day));
				if (type == null) {
					return null;
				}
				switch (type) {
				case CalendarView.DayItem.TYPE_MORNING:
					return getResources().getString(R.string.calendar_day_morning);
				case CalendarView.DayItem.TYPE_AFTERNOON:
					return getResources().getString(R.string.calendar_day_afternoon);
				default:
					return getResources().getString(R.string.calendar_day_all_day);
				}
			}
		};
		// Opens on today's month until setSelectedDays moves it.
		calendarView.setCurrentMonth(Calendar.getInstance());
		calendarView.setOnDateClickListener(new CalendarView.OnDateClickListener() {
			@Override
			public boolean onDateClick(Calendar day) {
				// The tapped Calendar is normalised to midnight so any time of that day hits the
				// same key.
				toggle(midnight(day));
				calendarView.redraw();
				return true;
			}

			@Override
			public boolean onBlankClick() {
				// Taps on blank cells change nothing.
				return true;
			}
		});
		root.addView(calendarView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		TextView hint = new TextView(context);
		hint.setText(R.string.calendar_dialog_hint);
		hint.setGravity(Gravity.CENTER);
		hint.setTextColor(0xFF999999);
		root.addView(hint);
		confirmView = new TextView(context);
		confirmView.setText(R.string.confirm);
		confirmView.setGravity(Gravity.CENTER);
		confirmView.setTextColor(0xFF2F87E5);
		confirmView.setTextSize(17);
		// Converts 48 dp to pixels, e.g. density 2.0 gives a minimum of 96 px.
		confirmView.setMinHeight((int) (48 * context.getResources().getDisplayMetrics().density));
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Default action only; setOnConfirmClickListener replaces it, so a new listener
				// must dismiss the dialog itself if needed.
				dismiss();
			}
		});
		root.addView(confirmView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	private static long midnight(Calendar day) {
		// Works on a clone so the caller's Calendar keeps its time.
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * Cycles none, all day, morning, afternoon, none: four taps on a fresh day leave it unchosen
	 * again.
	 */
	private void toggle(long date) {
		Integer type = chosen.get(date);
		if (type == null) {
			chosen.put(date, CalendarView.DayItem.TYPE_ALL_DAY);
		} else if (type == CalendarView.DayItem.TYPE_ALL_DAY) {
			chosen.put(date, CalendarView.DayItem.TYPE_MORNING);
		} else if (type == CalendarView.DayItem.TYPE_MORNING) {
			chosen.put(date, CalendarView.DayItem.TYPE_AFTERNOON);
		} else {
			chosen.remove(date);
		}
	}

	/** The days chosen when the dialog opens; the calendar shows the first one's month. */
	public void setSelectedDays(List<CalendarView.DayItem> days) {
		// Clearing comes before the null check, so passing null empties the selection.
		chosen.clear();
		if (days == null) {
			return;
		}
		for (CalendarView.DayItem item : days) {
			// Dates are stored as given, not normalised to midnight.
			chosen.put(item.date, item.type);
		}
		// Shows the month of the list's first item, which is not necessarily the earliest date.
		if (!days.isEmpty()) {
			Calendar first = Calendar.getInstance();
			first.setTimeInMillis(days.get(0).date);
			calendarView.setCurrentMonth(first);
		}
	}

	/** The chosen days, earliest first. */
	public List<CalendarView.DayItem> getSelectedDays() {
		List<CalendarView.DayItem> days = new ArrayList<CalendarView.DayItem>();
		for (Map.Entry<Long, Integer> e : chosen.entrySet()) {
			days.add(new CalendarView.DayItem(e.getKey(), e.getValue()));
		}
		Collections.sort(days, new Comparator<CalendarView.DayItem>() {
			@Override
			public int compare(CalendarView.DayItem a, CalendarView.DayItem b) {
				// A three-way comparison rather than subtracting longs, whose difference could
				// overflow when cast to int.
				return a.date < b.date ? -1 : (a.date == b.date ? 0 : 1);
			}
		});
		return days;
	}

	/** Whole days count 1, half days 0.5. */
	public float getSelectedDayCount() {
		float count = 0;
		for (Integer type : chosen.values()) {
			// Example: one all-day and two half days give 1 + 0.5 + 0.5 = 2.0.
			count += type == CalendarView.DayItem.TYPE_ALL_DAY ? 1f : 0.5f;
		}
		return count;
	}

	/** The confirm button runs this listener instead of closing the dialog. */
	public void setOnConfirmClickListener(View.OnClickListener listener) {
		confirmView.setOnClickListener(listener);
	}
}
