package com.garsadex.pocket.uin.widget;

import android.content.Context;

import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelChangeListener;
import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView;
import com.garsadex.pocket.sangforwidget.datetime.wheel.adapters.WheelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Picks a time between min and max with one wheel per calendar field (e.g. YEAR, MONTH, DATE or
 * DATE, HOUR_OF_DAY, MINUTE). The first wheel steps through its field from min to max; the others
 * cover their field's whole range (days as many as the chosen month has). The formatter, when
 * given, writes each item's text. The picked time is kept between min and max.
 */
public class CalendarWheelDialog extends WheelDialog implements WheelChangeListener {

	public interface DateTimeFormatter {
		String format(int num, Calendar calendar, boolean scrolling, int field);
	}

	private final Calendar min;
	private final Calendar max;
	private final int[] fields;
	private final DateTimeFormatter formatter;
	private final List<Calendar> firstValues = new ArrayList<Calendar>();

	public CalendarWheelDialog(Context context, Calendar min, Calendar max, Calendar init, int[] fields, int[] weights,
			DateTimeFormatter formatter) {
		this(context, min, max, init, fields, weights, formatter, false);
	}

	public CalendarWheelDialog(Context context, Calendar min, Calendar max, Calendar init, int[] fields, int[] weights,
			DateTimeFormatter formatter, boolean cyclic) {
		super(context);
		this.min = (Calendar) min.clone();
		this.max = (Calendar) max.clone();
		this.fields = fields;
		this.formatter = formatter;
		for (int i = 0; i < fields.length; i++) {
			WheelView wheel = addWheel(weights != null && i < weights.length ? weights[i] : 1);
			wheel.setCyclic(cyclic && i > 0);
			wheel.addChangingListener(this);
		}
		fillFirstWheel();
		for (int i = 1; i < fields.length; i++) {
			fillWheel(i);
		}
		setCalendar(init);
	}

	private void fillFirstWheel() {
		int field = fields[0];
		Calendar c = (Calendar) min.clone();
		truncateBelow(c, field);
		Calendar end = (Calendar) max.clone();
		truncateBelow(end, field);
		List<String> texts = new ArrayList<String>();
		while (!c.after(end)) {
			firstValues.add((Calendar) c.clone());
			texts.add(text(c.get(field), c, field));
			c.add(field, 1);
		}
		wheels.get(0).setViewAdapter(new WheelAdapter<String>(getContext(), texts));
	}

	private void fillWheel(int i) {
		int field = fields[i];
		Calendar base = getCalendar();
		int from = base.getActualMinimum(field);
		int to = base.getActualMaximum(field);
		List<String> texts = new ArrayList<String>();
		Calendar c = (Calendar) base.clone();
		for (int v = from; v <= to; v++) {
			c.set(field, v);
			texts.add(text(v, c, field));
		}
		WheelView wheel = wheels.get(i);
		int keep = wheel.getCurrentItem();
		wheel.setViewAdapter(new WheelAdapter<String>(getContext(), texts));
		wheel.setCurrentItem(Math.min(keep, texts.size() - 1));
	}

	private String text(int value, Calendar c, int field) {
		if (formatter != null) {
			String s = formatter.format(value, c, false, field);
			if (s != null) {
				return s;
			}
		}
		return String.valueOf(field == Calendar.MONTH ? value + 1 : value);
	}

	private static void truncateBelow(Calendar c, int field) {
		int[] order = { Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE,
				Calendar.SECOND, Calendar.MILLISECOND };
		boolean below = false;
		for (int f : order) {
			if (below) {
				c.set(f, f == Calendar.DATE ? 1 : 0);
			}
			if (f == field || (field == Calendar.DAY_OF_MONTH && f == Calendar.DATE)) {
				below = true;
			}
		}
	}

	/** The time the wheels show, kept between min and max. */
	public Calendar getCalendar() {
		if (firstValues.isEmpty()) {
			return (Calendar) min.clone();
		}
		Calendar c = (Calendar) firstValues.get(Math.min(wheels.get(0).getCurrentItem(), firstValues.size() - 1)).clone();
		for (int i = 1; i < fields.length; i++) {
			int field = fields[i];
			int value = c.getActualMinimum(field) + wheels.get(i).getCurrentItem();
			c.set(field, Math.min(value, c.getActualMaximum(field)));
		}
		if (c.before(min)) {
			return (Calendar) min.clone();
		}
		if (c.after(max)) {
			return (Calendar) max.clone();
		}
		return c;
	}

	/** Turns the wheels to the time (kept between min and max). */
	public void setCalendar(Calendar time) {
		Calendar t = time == null ? (Calendar) min.clone() : (Calendar) time.clone();
		if (t.before(min)) {
			t = (Calendar) min.clone();
		} else if (t.after(max)) {
			t = (Calendar) max.clone();
		}
		Calendar first = (Calendar) t.clone();
		truncateBelow(first, fields[0]);
		for (int i = 0; i < firstValues.size(); i++) {
			if (!firstValues.get(i).before(first)) {
				wheels.get(0).setCurrentItem(i);
				break;
			}
		}
		for (int i = 1; i < fields.length; i++) {
			wheels.get(i).setCurrentItem(t.get(fields[i]) - t.getActualMinimum(fields[i]));
		}
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		int i = wheels.indexOf(wheel);
		// A change of an outer field can change the range of the inner ones (days of the month).
		for (int j = i + 1; j < fields.length && i >= 0; j++) {
			if (fields[j] == Calendar.DATE || fields[j] == Calendar.DAY_OF_MONTH) {
				fillWheel(j);
			}
		}
	}
}
