/*
 * Builds rows of start and end time fields inside a container supplied by the caller, and turns
 * them into one submit string. Each row is added to and removed from rows and the container
 * together, so the two stay in step. hasInput, validate and getLeaveTimeValue read the rows' text
 * at the moment they are called. Tapping a time field opens a date dialog and then a time dialog,
 * and writes a fixed-width timestamp that validation compares as plain text.
 */
package com.garsadex.pocket.workflow.activity.apply.leave;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 请假/调休时间选择区域：每一行一段时间（开始~结束，yyyy-MM-dd HH:mm），
 * 提交值为各行以逗号结尾拼接，如 "a~b,c~d,"
 */
public class LeaveTimeSelector {
	private static final String RANGE_SEPARATOR = "~";
	private static final String ITEM_SEPARATOR = ",";

	private final Context context;
	private final LinearLayout container;
	private final List<Row> rows = new ArrayList<Row>();

	private class Row {
		LinearLayout layout;
		TextView startTv;
		TextView endTv;

		String start() {
			return startTv.getText().toString().trim();
		}

		String end() {
			return endTv.getText().toString().trim();
		}
	}

	public LeaveTimeSelector(Context context, LinearLayout container) {
		this.context = context;
		this.container = container;
	}

	/** 添加一行空的时间；removable 为 true 时该行可删除 */
	public void addEmptyItem(boolean removable) {
		addItem(null, removable);
	}

	/** 添加一行，value 为 "开始~结束" */
	public void addItem(String value, boolean removable) {
		final Row row = new Row();
		row.layout = new LinearLayout(context);
		row.layout.setOrientation(LinearLayout.HORIZONTAL);
		row.startTv = newTimeText("开始时间");
		row.endTv = newTimeText("结束时间");
		if (!TextUtils.isEmpty(value)) {
			// A limit of -1 keeps trailing empty parts, so "a~" gives ["a", ""] and leaves the end
			// blank. A value without "~" fills only the start.
			String[] parts = value.split(RANGE_SEPARATOR, -1);
			row.startTv.setText(parts[0].trim());
			if (parts.length > 1) {
				row.endTv.setText(parts[1].trim());
			}
		}
		TextView separator = new TextView(context);
		separator.setText(RANGE_SEPARATOR);
		// Both time fields get zero width and weight 1, so they split the row's free width evenly.
		row.layout.addView(row.startTv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		row.layout.addView(separator);
		row.layout.addView(row.endTv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		if (removable) {
			TextView delete = new TextView(context);
			delete.setText("删除");
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is removed from rows as well as the container, so a deleted row
					// drops out of validation and the submit string.
					rows.remove(row);
					container.removeView(row.layout);
				}
			});
			row.layout.addView(delete);
		}
		rows.add(row);
		container.addView(row.layout);
	}

	private TextView newTimeText(String hint) {
		final TextView tv = new TextView(context);
		tv.setHint(hint);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickTime(tv);
			}
		});
		return tv;
	}

	private void pickTime(final TextView target) {
		// Both dialogs start at the current moment, not at the text already in the field.
		final Calendar cal = Calendar.getInstance();
		new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, final int year, final int month, final int day) {
				new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// Calendar months are zero-based, hence month + 1. Locale.US keeps the
						// digits ASCII. Zero padding gives every value the same width, so string
						// order matches time order, e.g. "09:30" sorts before "10:00".
						target.setText(String.format(Locale.US, "%04d-%02d-%02d %02d:%02d", year, month + 1,
								day, hour, minute));
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	/** 是否有任一行填了时间 */
	public boolean hasInput() {
		for (Row row : rows) {
			if (!TextUtils.isEmpty(row.start()) || !TextUtils.isEmpty(row.end())) {
				return true;
			}
		}
		return false;
	}

	/** 至少一行完整，且每行开始和结束都已选、开始早于结束 */
	public boolean validate() {
		// Rows with both ends blank are skipped. A half-filled row, or one whose start is not
		// strictly earlier than its end, fails at once. If no row is filled at all, the result is
		// false.
		boolean any = false;
		for (Row row : rows) {
			String start = row.start();
			String end = row.end();
			if (TextUtils.isEmpty(start) && TextUtils.isEmpty(end)) {
				continue;
			}
			if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end) || start.compareTo(end) >= 0) {
				return false;
			}
			any = true;
		}
		return any;
	}

	/** 各行 "开始~结束," 拼接，空行跳过 */
	public String getLeaveTimeValue() {
		StringBuilder sb = new StringBuilder();
		for (Row row : rows) {
			if (TextUtils.isEmpty(row.start()) && TextUtils.isEmpty(row.end())) {
				continue;
			}
			// Every kept row ends with a comma, so two rows give "a~b,c~d,". With no filled rows
			// the result is "".
			sb.append(row.start()).append(RANGE_SEPARATOR).append(row.end()).append(ITEM_SEPARATOR);
		}
		return sb.toString();
	}
}
