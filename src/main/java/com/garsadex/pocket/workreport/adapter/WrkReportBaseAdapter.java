/*
 * Base adapter for report statistics lists. It gives subclasses a string lookup through the
 * adapter's context and a map from contact server id to avatar PictureInfo, reused across rows.
 */
package com.garsadex.pocket.workreport.adapter;

import android.content.Context;

import com.garsadex.pocket.base.BaseListAdapter;
import com.garsadex.pocket.bitmapfun.PictureInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报告统计列表的适配器基类：各行头像的 PictureInfo 按联系人 serverId 缓存（-1 为无人行的占位图）。
 */
public abstract class WrkReportBaseAdapter<T> extends BaseListAdapter<T> {

	protected Map<Long, PictureInfo> pictureCache = new HashMap<Long, PictureInfo>();

	public WrkReportBaseAdapter(Context context, List<T> items) {
		super(context, items);
	}

	protected String getResString(int resId) {
		return context.getString(resId);
	}
}
