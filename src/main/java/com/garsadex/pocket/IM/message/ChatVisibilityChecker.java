package com.garsadex.pocket.IM.message;

import android.content.ComponentName;

import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.utils.AndroidUtils;

/**
 * 判断聊天界面是否正在前台显示
 */
public class ChatVisibilityChecker {

	/**
	 * 有正在进行的聊天，且最上层的界面是聊天界面
	 */
	public static boolean isChatVisible(MoaApplication.AppCallbacks appCallbacks) {
		if (appCallbacks == null) {
			return false;
		}
		ComponentName top = AndroidUtils.getTopActivityComponent(MoaApplication.getInstance());
		return top != null && MoaChatActivity.class.getName().equals(top.getClassName());
	}
}
