/*
 * Answers, for each MineItemType, whether the personal-center item is shown and whether it carries
 * a red dot. The dot state comes from boolean flags in the app's SharePreferenceUtil. Reads check
 * isItemEnabled before the stored flag. markItemRead clears the flag and then posts a MineEvent so
 * that listeners re-query.
 */
package com.garsadex.pocket.mine.state;

import org.greenrobot.eventbus.EventBus;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.mine.event.MineEvent;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

/**
 * 个人中心各条目的状态：是否显示条目，是否显示红点（未读提醒）
 */
public class MineStateManager {

	/** 个人中心里带状态的条目 */
	public enum MineItemType {
		/** 套客市场 */
		STORE,
		/** 推荐套餐 */
		RECOMMEND,
		/** 设置（新版本提醒） */
		UPDATE
	}

	/** 套客市场的提醒标记与 StoreAccountService.setStoreNotifyFlag 写的是同一项 */
	private static final String KEY_STORE_NOTIFY = "store_notify_flag";
	/**
	 * Prefix used for every item except STORE; for example, RECOMMEND maps to
	 * mine_item_shown_RECOMMEND.
	 */
	private static final String KEY_ITEM_SHOWN = "mine_item_shown_";

	/**
	 * 条目是否出现在个人中心：私有云下没有套客市场和推荐套餐，设置总是出现
	 */
	public static boolean isItemEnabled(MineItemType type) {
		switch (type) {
		case STORE:
		case RECOMMEND:
			return !SessionState.isPrivateCloudEnabled();
		default:
			return true;
		}
	}

	/**
	 * 条目上是否显示红点：条目可见并且还没有看过
	 */
	public static boolean isItemShown(MineItemType type) {
		// A hidden item never shows a dot, whatever flag is stored for it.
		if (!isItemEnabled(type)) {
			return false;
		}
		return prefs().getBoolean(keyOf(type));
	}

	/**
	 * 标记条目已读（去掉红点）
	 */
	public static void markItemRead(MineItemType type) {
		// Writes false even for items that were never flagged, then posts MineEvent through
		// refresh.
		prefs().saveBoolean(keyOf(type), false);
		refresh();
	}

	/**
	 * 通知界面重新读取各条目的状态
	 */
	public static void refresh() {
		EventBus.getDefault().post(new MineEvent());
	}

	private static String keyOf(MineItemType type) {
		// STORE maps to the shared store flag key and not to a prefixed name.
		return type == MineItemType.STORE ? KEY_STORE_NOTIFY : KEY_ITEM_SHOWN + type.name();
	}

	private static SharePreferenceUtil prefs() {
		return MoaApplication.getInstance().getPreferences();
	}
}
