/*
 * Lets the user pick weekdays in a SelectLayout built from the week_time_arrrays names, with
 * indexes following that array's order. Until initViews finds the grid, selections live in a list;
 * once the grid exists, reads and writes go to it.
 */
package com.garsadex.pocket.schedule.fragment;

import android.view.LayoutInflater;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragment;
import com.garsadex.pocket.uin.widget.SelectLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 按周重复时选择星期几：下标 0..6 对应 week_time_arrrays 的周一..周日（RepeatDayConverter 的重复星期）。
 */
public class WeekdaysFragment extends BaseFragment {

	/** 视图建好之前先暂存的选择 */
	private List<Integer> selectedDays = new ArrayList<Integer>();
	private SelectLayout dayGrid;

	@Override
	protected View createContentView(LayoutInflater layoutInflater, boolean restored) {
		return layoutInflater.inflate(R.layout.fragment_weekdays_select, null);
	}

	@Override
	protected void initViews(View contentView) {
		super.initViews(contentView);
		dayGrid = (SelectLayout) contentView.findViewById(R.id.sl_weekdays);
	}

	@Override
	protected void initData() {
		super.initData();
		for (String name : getResources().getStringArray(R.array.week_time_arrrays)) {
			dayGrid.addItem(name);
		}
		// Applies selections made before the grid was filled; each index must fall inside the
		// array just added.
		for (Integer day : selectedDays) {
			dayGrid.setItemSelected(true, day);
		}
	}

	public List<Integer> getSelectedDays() {
		// Reads from the grid once it exists, else from the stored list.
		return dayGrid != null ? dayGrid.getSelectedIndexes() : selectedDays;
	}

	public void setSelectedDays(List<Integer> days) {
		// With the grid present, earlier choices are cleared first, so the given days replace
		// them; null leaves nothing selected.
		if (dayGrid != null) {
			dayGrid.clearSelection();
			if (days != null) {
				for (Integer day : days) {
					dayGrid.setItemSelected(true, day);
				}
			}
		} else {
			selectedDays.clear();
			if (days != null) {
				selectedDays.addAll(days);
			}
		}
	}
}
