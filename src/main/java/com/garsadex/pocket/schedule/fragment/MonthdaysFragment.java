/*
 * Shows a grid of 31 items labelled 1 to 31 and tracks which ones are selected. Selections given
 * through setSelectedDays before the grid exists are buffered in selectedDays and applied in
 * initData; once the grid exists they go straight to it. When the fragment is recreated, the
 * grid's selected indexes are saved under extra_selected_indexes and restored into the same
 * buffer.
 */
package com.garsadex.pocket.schedule.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragment;
import com.garsadex.pocket.uin.widget.SelectLayout;

import java.util.ArrayList;
import java.util.List;

public class MonthdaysFragment extends BaseFragment {
	/**
	 * Pending selections, read only by initData; the values are passed to setItemSelected
	 * unchanged.
	 */
	private List<Integer> selectedDays = new ArrayList<Integer>();
	private SelectLayout dayGrid;

	@Override
	protected View createContentView(LayoutInflater layoutInflater, boolean restored) {
		return layoutInflater.inflate(R.layout.fragment_monthdays_select, null);
	}

	@Override
	protected void initViews(View contentView) {
		super.initViews(contentView);
		dayGrid = (SelectLayout) contentView.findViewById(R.id.sl_monthdays);
	}

	@Override
	protected void initData() {
		super.initData();
		for (int i = 1; i <= 31; i++) {
			dayGrid.addItem("" + i);
		}
		if (selectedDays != null) {
			for (Integer day : selectedDays) {
				dayGrid.setItemSelected(true, day);
			}
		}
	}

	@Override
	protected void saveState(Bundle outState) {
		super.saveState(outState);
		outState.putIntegerArrayList("extra_selected_indexes", new ArrayList<Integer>(dayGrid.getSelectedIndexes()));
	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {
		super.restoreState(savedInstanceState);
		ArrayList<Integer> selects = savedInstanceState.getIntegerArrayList("extra_selected_indexes");
		// Restored values are taken only if nothing was buffered, so selections set before restore
		// win over the saved ones.
		if (selectedDays.isEmpty() && selects != null && selects.size() > 0) {
			selectedDays.addAll(selects);
		}
	}

	public List<Integer> getSelectedDays() {
		// Reads from the grid, so initViews must have run first.
		return dayGrid.getSelectedIndexes();
	}

	public void setSelectedDays(List<Integer> selectedDays) {
		if (dayGrid != null) {
			dayGrid.clearSelection();
			if (selectedDays != null) {
				for (Integer day : selectedDays) {
					dayGrid.setItemSelected(true, day);
				}
			}
		} else {
			// 视图未创建时先暂存，等初始化数据时再选中
			this.selectedDays.clear();
			if (selectedDays != null) {
				this.selectedDays.addAll(selectedDays);
			}
		}
	}
}
