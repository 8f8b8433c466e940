package com.garsadex.pocket.workreport.adapter;

import android.content.Context;

import com.garsadex.pocket.base.BaseListAdapter;

import java.util.List;

/**
 * 报告统计列表的适配器基类。
 */
public abstract class WrkReportBaseAdapter<T> extends BaseListAdapter<T> {

	public WrkReportBaseAdapter(Context context, List<T> items) {
		super(context, items);
	}

	protected String getResString(int resId) {
		return context.getString(resId);
	}
}
