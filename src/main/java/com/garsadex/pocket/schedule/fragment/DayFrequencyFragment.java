/*
 * Single-select list of repeat frequencies, filled in onCreate from
 * DayFrequancyVo.buildRange(context, 1, 5) and shown under a title header with no divider; a list
 * position maps to a frequency by adding one.
 */
package com.garsadex.pocket.schedule.fragment;

import android.os.Bundle;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.schedule.vo.DayFrequancyVo;
import com.garsadex.pocket.uin.common.fragment.SingleSelectFragment;
import com.garsadex.pocket.uin.widget.OrangeClassifyTitle;

import java.util.List;

public class DayFrequencyFragment extends SingleSelectFragment {

	private List<DayFrequancyVo> dayFrequencies;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dayFrequencies = DayFrequancyVo.buildRange(getContext(), 1, 5);
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void initViews(View contentView) {
		super.initViews(contentView);
		OrangeClassifyTitle title = new OrangeClassifyTitle(getContext());
		title.showDivider(false);
		title.setText(R.string.select_repeat_freq);
		addHeaderView(title);
		setItems(dayFrequencies);
	}

	@Override
	protected int getSelectMode() {
		return 1;
	}

	/** 还没有选中时取第一项（每 1 天） */
	public void commitInput() {
		if (getSelectedIndex() < 0) {
			setSelectedIndex(0);
		}
	}

	// 选中位置从0开始，频率从1开始
	public int getRepeatFrequency() {
		// With nothing selected the index is negative, so call commitInput first to get at least
		// 1; index 2 gives a frequency of 3, and setRepeatFrequency(3) selects index 2 again.
		return getSelectedIndex() + 1;
	}

	public void setRepeatFrequency(int v) {
		setSelectedIndex(v - 1);
	}
}
