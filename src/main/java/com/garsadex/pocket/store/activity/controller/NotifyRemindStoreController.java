/*
 * Supplies the reminder-interval choices for a single-select list and saves the one the user
 * picks. getIntervalValues and getIntervalLabels both walk INTERVALS in the same order, so
 * position i of the labels matches position i of the values. IntervalPicker relies on that to map
 * the selected label back to its minutes by index, and saves those minutes as the DC_NOTIFY_REMIND
 * personal setting. The detail page itself is the base controller's.
 */
package com.garsadex.pocket.store.activity.controller;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.service.PersonalConfigureService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.uin.common.AbsListSelectActivity;
import com.garsadex.pocket.uin.common.SingleSelectActivity;

import android.content.Context;

import com.garsadex.pocket.store.activity.BaseStoreDetailActivity;
import com.garsadex.pocket.store.activity.controller.base.BaseStoreController;
import com.garsadex.pocket.store.entity.Product;
import com.garsadex.pocket.utils.DateUtils;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 未读提醒：一般的详情与有效期。提醒间隔（分钟）从 getIntervalValues 中选，默认为 defaultInterval
 */
public class NotifyRemindStoreController extends BaseStoreController {

	/** 没有设置时的提醒间隔（分钟） */
	public static final Long defaultInterval = 30L;

	/**
	 * Minutes in list order; 24 * 60L is one day, 1440. onSelect turns a list position back into
	 * an entry of this array.
	 */
	private static final long[] INTERVALS = {15L, 30L, 60L, 120L, 240L, 24 * 60L};

	public NotifyRemindStoreController(Product product, BaseStoreDetailActivity page) {
		super(product, page);
	}

	/**
	 * 可选的提醒间隔（分钟）
	 */
	public static ArrayList<Long> getIntervalValues() {
		ArrayList<Long> values = new ArrayList<Long>();
		for (long v : INTERVALS) {
			values.add(v);
		}
		return values;
	}

	/**
	 * 与 getIntervalValues 一一对应的文字
	 */
	public static ArrayList<Serializable> getIntervalLabels(Context context) {
		ArrayList<Serializable> labels = new ArrayList<Serializable>();
		for (long v : INTERVALS) {
			labels.add(DateUtils.formatInterval(v));
		}
		return labels;
	}

	/**
	 * 选提醒间隔：把选中的间隔（分钟）存为个人配置 DC_NOTIFY_REMIND，并以 selectedInterval（文字）带回
	 */
	public static class IntervalPicker implements SingleSelectActivity.SelectionListener {

		@Override
		public boolean canSelect(AbsListSelectActivity activity) {
			return true;
		}

		@Override
		public boolean onSelect(AbsListSelectActivity activity, List<Serializable> items, Serializable selected, Serializable id) {
			// indexOf compares with equals, so with the labels from getIntervalLabels, picking the
			// third label gives index 2 and saves 60. A null list or an item that is not found
			// gives -1, and the selection is refused.
			int index = items == null ? -1 : items.indexOf(selected);
			if (index < 0 || index >= INTERVALS.length) {
				return false;
			}
			// If the save fails, no result is set and the activity is not finished.
			try {
				PersonalConfigureService.save(ConfigureModule.DC_NOTIFY_REMIND, String.valueOf(INTERVALS[index]));
			} catch (SQLException e) {
				AppLogger.error("NotifyRemindStoreController", e);
				return false;
			}
			Intent intent = new Intent();
			// The caller gets the label text back, not the minutes; the minutes exist only in the
			// saved setting.
			intent.putExtra("selectedInterval", String.valueOf(selected));
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
			return true;
		}
	}
}
