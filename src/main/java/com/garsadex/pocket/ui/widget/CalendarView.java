package com.garsadex.pocket.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A month grid drawn in one view: an optional title with the month and arrows to page it, a row of
 * weekday names (Sunday first, each in its own colour) and six rows of days. Highlighted days get a
 * round mark in the highlight colour; the current day a ring. Tapping a day tells the click and
 * selection listeners, tapping an empty cell tells onBlankClick; tapping an arrow pages the month
 * (within the date range, when one is set) and tells the date change listener.
 */
public class CalendarView extends View {

	/** Which days a highlight applies to. */
	public enum DisplayRange {
		ALL
	}

	public interface OnDateClickListener {
		/** Returns true when the click is handled. */
		boolean onDateClick(Calendar day);

		boolean onBlankClick();
	}

	public interface DateChangeListener {
		void onPrevious(Calendar month);

		void onNext(Calendar month);
	}

	public interface DateSelectedListener {
		void onDateSelected(Calendar day);
	}

	/** One chosen day: its midnight time and which part of it (TYPE_*). */
	public static class DayItem {
		public static final int TYPE_ALL_DAY = 0;
		public static final int TYPE_MORNING = 1;
		public static final int TYPE_AFTERNOON = 2;

		public long date;
		public int type;

		public DayItem() {
		}

		public DayItem(long date, int type) {
			this.date = date;
			this.type = type;
		}
	}

	private static final int ROWS = 6;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private Calendar month;
	private Calendar current;
	private Calendar minDate;
	private Calendar maxDate;
	private final Map<DisplayRange, Integer> highlightColors = new EnumMap<DisplayRange, Integer>(DisplayRange.class);
	private final Map<DisplayRange, Set<Integer>> highlights = new EnumMap<DisplayRange, Set<Integer>>(DisplayRange.class);
	private final List<Integer> weekColors = new ArrayList<Integer>();
	private boolean dayClickable = true;
	private boolean titleShown = true;
	private boolean lineBetweenRow;
	private OnDateClickListener dateClickListener;
	private DateChangeListener dateChangeListener;
	private DateSelectedListener dateSelectedListener;

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		month = Calendar.getInstance();
		toMonthStart(month);
		for (int i = 0; i < 7; i++) {
			weekColors.add(Color.BLACK);
		}
	}

	// ---------------------------------------------------------------- settings

	/** Seven colours (as "#rrggbb"), Sunday first, for the weekday names. */
	public void setWeeksColor(List<String> colors) {
		for (int i = 0; i < 7 && colors != null && i < colors.size(); i++) {
			weekColors.set(i, Color.parseColor(colors.get(i)));
		}
		invalidate();
	}

	/** The day shown with a ring (null for none); the grid moves to its month. */
	public void setCurrentCalendar(Calendar day) {
		current = day == null ? null : (Calendar) day.clone();
		if (day != null) {
			setCurrentMonth(day);
		} else {
			invalidate();
		}
	}

	/** Shows the month of the given day. */
	public void setCurrentMonth(Calendar day) {
		month = (Calendar) day.clone();
		toMonthStart(month);
		refreshMonth();
	}

	/** Paging stays within the months from min to max. */
	public void setDateRange(Calendar min, Calendar max) {
		minDate = min == null ? null : (Calendar) min.clone();
		maxDate = max == null ? null : (Calendar) max.clone();
	}

	public void setHighlightColor(DisplayRange range, int color) {
		highlightColors.put(range, color);
		invalidate();
	}

	public void highlightDay(DisplayRange range, Calendar day) {
		Set<Integer> days = highlights.get(range);
		if (days == null) {
			days = new HashSet<Integer>();
			highlights.put(range, days);
		}
		days.add(dayKey(day));
		invalidate();
	}

	public void setDayClickable(boolean clickable) {
		dayClickable = clickable;
	}

	public void setTitleShown(boolean shown) {
		titleShown = shown;
		refreshMonth();
	}

	public void setLineDrawBetweenRow(boolean draw) {
		lineBetweenRow = draw;
		invalidate();
	}

	public void setOnDateClickListener(OnDateClickListener listener) {
		dateClickListener = listener;
	}

	public void setOnDateChangeListener(DateChangeListener listener) {
		dateChangeListener = listener;
	}

	public void setOnDateSelectedListener(DateSelectedListener listener) {
		dateSelectedListener = listener;
	}

	/** Lays the shown month out again (e.g. after its days changed). */
	public void refreshMonth() {
		requestLayout();
		invalidate();
	}

	/** Draws the grid again with the current day states. */
	public void redraw() {
		invalidate();
	}

	// ---------------------------------------------------------------- day states for subclasses

	/** The round mark's colour behind a day of the shown month; 0 for none. */
	protected int dayMarkColor(Calendar day) {
		Set<Integer> days = highlights.get(DisplayRange.ALL);
		Integer color = highlightColors.get(DisplayRange.ALL);
		if (days != null && color != null && days.contains(dayKey(day))) {
			return color;
		}
		return 0;
	}

	/** A short note drawn under a day's number; null for none. */
	protected String dayNote(Calendar day) {
		return null;
	}

	protected static int dayKey(Calendar day) {
		return day.get(Calendar.YEAR) * 10000 + day.get(Calendar.MONTH) * 100 + day.get(Calendar.DAY_OF_MONTH);
	}

	protected static boolean sameDay(Calendar a, Calendar b) {
		return a != null && b != null && dayKey(a) == dayKey(b);
	}

	// ---------------------------------------------------------------- drawing and touch

	private static void toMonthStart(Calendar c) {
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	private float titleHeight() {
		return titleShown ? 44 * density : 0;
	}

	private float weekHeight() {
		return 30 * density;
	}

	private float rowHeight() {
		return 44 * density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = (int) (titleHeight() + weekHeight() + rowHeight() * ROWS);
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	/** The day in the cell, or null for an empty cell. */
	private Calendar dayAt(int row, int col) {
		int offset = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int dayOfMonth = row * 7 + col - offset + 1;
		if (dayOfMonth < 1 || dayOfMonth > month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			return null;
		}
		Calendar day = (Calendar) month.clone();
		day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		return day;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float cell = width / 7;
		float top = 0;
		paint.setTextAlign(Paint.Align.CENTER);
		if (titleShown) {
			paint.setColor(Color.BLACK);
			paint.setTextSize(17 * density);
			float base = titleHeight() / 2 + 6 * density;
			canvas.drawText(new SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(month.getTime()), width / 2, base, paint);
			paint.setColor(canPage(-1) ? Color.DKGRAY : Color.LTGRAY);
			canvas.drawText("<", cell / 2, base, paint);
			paint.setColor(canPage(1) ? Color.DKGRAY : Color.LTGRAY);
			canvas.drawText(">", width - cell / 2, base, paint);
			top += titleHeight();
		}
		String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
		paint.setTextSize(13 * density);
		for (int col = 0; col < 7; col++) {
			paint.setColor(weekColors.get(col));
			canvas.drawText(names[Calendar.SUNDAY + col], cell * col + cell / 2, top + weekHeight() / 2 + 5 * density, paint);
		}
		top += weekHeight();
		float rh = rowHeight();
		for (int row = 0; row < ROWS; row++) {
			float rowTop = top + rh * row;
			if (lineBetweenRow && row > 0) {
				paint.setColor(0xFFE5E5E5);
				canvas.drawLine(0, rowTop, width, rowTop, paint);
			}
			for (int col = 0; col < 7; col++) {
				Calendar day = dayAt(row, col);
				if (day == null) {
					continue;
				}
				float cx = cell * col + cell / 2;
				float cy = rowTop + rh / 2;
				float radius = Math.min(cell, rh) / 2 - 3 * density;
				int mark = dayMarkColor(day);
				if (mark != 0) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(mark);
					canvas.drawCircle(cx, cy, radius, paint);
				}
				if (sameDay(day, current)) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(2 * density);
					paint.setColor(0xFF2F87E5);
					canvas.drawCircle(cx, cy, radius, paint);
					paint.setStyle(Paint.Style.FILL);
				}
				paint.setTextSize(15 * density);
				paint.setColor(mark != 0 ? Color.WHITE : weekColors.get(col));
				String note = dayNote(day);
				float textY = note == null ? cy + 5 * density : cy;
				canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), cx, textY, paint);
				if (note != null) {
					paint.setTextSize(10 * density);
					canvas.drawText(note, cx, cy + 13 * density, paint);
				}
			}
		}
	}

	private boolean canPage(int step) {
		Calendar target = (Calendar) month.clone();
		target.add(Calendar.MONTH, step);
		if (step < 0 && minDate != null) {
			Calendar min = (Calendar) minDate.clone();
			toMonthStart(min);
			return !target.before(min);
		}
		if (step > 0 && maxDate != null) {
			Calendar max = (Calendar) maxDate.clone();
			toMonthStart(max);
			return !target.after(max);
		}
		return true;
	}

	private void page(int step) {
		if (!canPage(step)) {
			return;
		}
		month.add(Calendar.MONTH, step);
		refreshMonth();
		if (dateChangeListener != null) {
			if (step < 0) {
				dateChangeListener.onPrevious((Calendar) month.clone());
			} else {
				dateChangeListener.onNext((Calendar) month.clone());
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		}
		if (event.getAction() != MotionEvent.ACTION_UP) {
			return super.onTouchEvent(event);
		}
		float cell = getWidth() / 7f;
		float y = event.getY();
		int col = Math.min(6, Math.max(0, (int) (event.getX() / cell)));
		if (y < titleHeight()) {
			if (col == 0) {
				page(-1);
			} else if (col == 6) {
				page(1);
			}
			return true;
		}
		float gridTop = titleHeight() + weekHeight();
		if (y < gridTop) {
			return true;
		}
		int row = Math.min(ROWS - 1, (int) ((y - gridTop) / rowHeight()));
		Calendar day = dayAt(row, col);
		if (day == null) {
			if (dateClickListener != null) {
				dateClickListener.onBlankClick();
			}
			return true;
		}
		if (!dayClickable) {
			return true;
		}
		performDayClick(day);
		return true;
	}

	/** Makes the day current and tells the listeners. */
	private void performDayClick(Calendar day) {
		current = (Calendar) day.clone();
		invalidate();
		if (dateClickListener != null) {
			dateClickListener.onDateClick((Calendar) day.clone());
		}
		if (dateSelectedListener != null) {
			dateSelectedListener.onDateSelected((Calendar) day.clone());
		}
	}
}
