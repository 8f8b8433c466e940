/*
 * Text-list adapter whose rows also show a report's template fields. ArrayAdapter fills the text
 * view from its own string items, and getView then hands the WrkReportVo at the same position to
 * the row's form view.
 */
package com.garsadex.pocket.workreport.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.garsadex.natgas.R;
import com.garsadex.pocket.workreport.vo.WrkReportVo;
import com.garsadex.pocket.workreport.wedgit.MyFormMultiContentView;

import java.util.ArrayList;
import java.util.List;

/**
 * 报告列表的行：一行文字（类型、日期等，即列表项），下面是同一位置的报告的模板各项。
 */
public class WrkReportRowAdapter extends ArrayAdapter<String> {

	private final List<WrkReportVo> reports;

	/** reports 与列表项一一对应 */
	public WrkReportRowAdapter(Context context, List<WrkReportVo> reports) {
		// Starts with an empty string list; callers add one label per report with add().
		super(context, R.layout.item_wrkreport_row, R.id.tv_report_row, new ArrayList<String>());
		this.reports = reports;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row with no report at its position passes null to the form view, for example when text
		// rows outnumber reports.
		View row = super.getView(position, convertView, parent);
		((MyFormMultiContentView) row.findViewById(R.id.mfmcv_report_row_form))
				.setWrkReportVo(position < reports.size() ? reports.get(position) : null);
		return row;
	}
}
