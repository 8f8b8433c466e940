/*
 * A three-wheel date, hour and minute picker for report forms, built on BaseTimeSelectDialog. The
 * constructor sets the day span and the starting time before it calls super.init(). addWheels
 * creates the three wheel views and fillWheels gives each one its items, both in the order date,
 * hour, minute. setTime stores a new time, calls super.init() again and moves each wheel to that
 * time.
 */
package com.garsadex.pocket.workreport;

import android.content.Context;
import android.widget.LinearLayout;

import com.garsadex.pocket.sangforwidget.datetime.wheel.WheelView;
import com.garsadex.pocket.sangforwidget.datetime.wheel.adapters.WheelAdapter;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workflow.activity.apply.overtime.BaseTimeSelectDialog;

import java.util.Calendar;

/**
 * 报告表单里的时间选择：日期滚轮（所选时间前后 days 天，值为当天 0 点的毫秒）、小时、分钟。
 * 确定时按滚轮顺序给出这三项。
 */
public class WorkReportTimeDialog extends BaseTimeSelectDialog {

	private final int days;
	private long time;

	/**
	 * @param years 日期滚轮覆盖所选时间前后各多少年
	 */
	public WorkReportTimeDialog(Context context, int years) {
		super(context);
		// Each year counts as 366 days, and anything below 1 becomes 1; years = 2 gives days = 732
		// and a date wheel of 732 * 2 + 1 = 1465 entries.
		this.days = Math.max(1, years) * 366;
		this.time = System.currentTimeMillis();
		super.init();
	}

	/** 基类构造时还没有跨度和时间，由本类构造方法再调用 super.init() */
	@Override
	public void init() {
	}

	/** 滚轮停在 time 所在的日期、小时和分钟 */
	public void setTime(long time) {
		this.time = time;
		super.init();
		Calendar c = DateUtils.toCalendar(time);
		// Index days is the middle of the date wheel, which fillWheels fills from days before time
		// to days after it, so this selects time's own day; hour and minute items have an index
		// equal to their value.
		setCurrentItem(0, new TimeItem<Long>(days, null));
		setCurrentItem(1, new TimeItem<Integer>(c.get(Calendar.HOUR_OF_DAY), null));
		setCurrentItem(2, new TimeItem<Integer>(c.get(Calendar.MINUTE), null));
	}

	@Override
	protected void addWheels() {
		for (int i = 0; i < 3; i++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			// The date wheel is twice as wide as each of the other two; only the hour and minute
			// wheels wrap around.
			lp.weight = i == 0 ? 2 : 1;
			WheelView wheel = createWheelView();
			wheel.setCyclic(i > 0);
			wheelViews.add(wheel);
			wheelContainer.addView(wheel, lp);
		}
	}

	@Override
	protected void fillWheels() {
		Calendar c = DateUtils.toCalendar(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// Starts at midnight, days before time, so entry i is that start plus i days and entry
		// days is time's own day.
		c.add(Calendar.DAY_OF_MONTH, -days);
		// days entries before, the day itself, and days entries after.
		TimeItem[] dates = new TimeItem[days * 2 + 1];
		for (int i = 0; i < dates.length; i++) {
			// Captured per item, so each entry's label formats its own day, and its value is that
			// day's midnight in milliseconds.
			final long day = c.getTimeInMillis();
			dates[i] = new TimeItem<Long>(i, day) {
				@Override
				public String toString() {
					return DateUtils.format(day, DateUtils.DATE_PATTERN);
				}
			};
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		TimeItem[] hours = new TimeItem[24];
		for (int i = 0; i < hours.length; i++) {
			hours[i] = new TimeItem<Integer>(i, i);
		}
		TimeItem[] minutes = new TimeItem[60];
		for (int i = 0; i < minutes.length; i++) {
			minutes[i] = new TimeItem<Integer>(i, i);
		}
		// wheelItems and wheelViews share the indices 0 to 2 in this order, the same indices
		// setTime passes to setCurrentItem.
		TimeItem[][] all = { dates, hours, minutes };
		for (int i = 0; i < all.length; i++) {
			wheelItems.add(all[i]);
			wheelViews.get(i).setViewAdapter(new WheelAdapter<TimeItem>(getContext(), all[i]));
		}
	}
}
