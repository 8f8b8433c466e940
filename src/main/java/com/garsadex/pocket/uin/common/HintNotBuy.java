/*
 * Opens the shared hint page for a feature that has not been bought. setContent must run before
 * show, because the three string ids are still 0 until it is called.
 */
package com.garsadex.pocket.uin.common;

import android.app.Activity;

import com.garsadex.pocket.IntentLauncher.CommonNavigator;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;

/**
 * 未购买提示：打开提示页，管理员与普通成员看到各自的提示文字。
 */
public class HintNotBuy {

	private final Activity activity;
	private int titleId;
	private int adminHintId;
	private int memberHintId;

	public HintNotBuy(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @param titleId 标题
	 * @param adminHintId 管理员看到的提示
	 * @param memberHintId 普通成员看到的提示
	 */
	public void setContent(int titleId, int adminHintId, int memberHintId) {
		this.titleId = titleId;
		this.adminHintId = adminHintId;
		this.memberHintId = memberHintId;
	}

	public void show() {
		Contact contact = MoaApplication.getInstance().getCurrentContact();
		// When there is no current contact, the user counts as an ordinary member and sees the
		// member hint.
		boolean admin = contact != null && contact.pidType == PidType.ADMIN;
		CommonNavigator.openHint(activity, activity.getString(titleId),
				activity.getString(admin ? adminHintId : memberHintId), null, -1, 0, null, null);
	}
}
