package com.garsadex.pocket.uin.widget;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Picks a date (and, if asked, a time) between the first day of startYear and the last moment
 * of endYear. fieldMask chooses the wheels, one bit each: 32 year, 16 month, 8 day, 4 hour,
 * 2 minute, 1 second (56 is year, month and day). yearWeight, when above 0, widens the first
 * wheel against the others (weight 1 each).
 */
public class DateWheelDialog extends CalendarWheelDialog {

	private static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY,
			Calendar.MINUTE, Calendar.SECOND };

	public DateWheelDialog(Context context, int fieldMask, Calendar init, boolean cyclic, int yearWeight,
			int startYear, int endYear) {
		super(context, yearStart(init, startYear), yearEnd(init, endYear), init, fields(fieldMask),
				weights(fieldMask, yearWeight), null, cyclic);
	}

	private static Calendar yearStart(Calendar init, int year) {
		Calendar c = (Calendar) init.clone();
		c.clear();
		c.set(year, Calendar.JANUARY, 1, 0, 0, 0);
		return c;
	}

	private static Calendar yearEnd(Calendar init, int year) {
		Calendar c = (Calendar) init.clone();
		c.clear();
		c.set(year, Calendar.DECEMBER, 31, 23, 59, 59);
		return c;
	}

	private static int[] fields(int mask) {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < FIELDS.length; i++) {
			if ((mask & (32 >> i)) != 0) {
				list.add(FIELDS[i]);
			}
		}
		int[] fields = new int[list.size()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = list.get(i);
		}
		return fields;
	}

	private static int[] weights(int mask, int yearWeight) {
		if (yearWeight <= 0) {
			return null;
		}
		int[] weights = new int[fields(mask).length];
		for (int i = 0; i < weights.length; i++) {
			weights[i] = i == 0 ? yearWeight : 1;
		}
		return weights;
	}
}
