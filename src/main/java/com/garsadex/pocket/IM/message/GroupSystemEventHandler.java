package com.garsadex.pocket.IM.message;

import android.text.TextUtils;

import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.util.List;

/**
 * 群系统消息(成员增减、转让、解散、升级)的处理：判定事件类型，生成显示的文字，刷新群成员。
 * result大于0时消息照常保存；小于等于0时由ImPushHandler按事件类型决定是否以删除状态保存
 */
abstract class GroupSystemEventHandler extends SystemMessageClassifier {

	protected final IMGroupChatMessage message;
	protected final Group group;
	protected final Contact sender;
	protected final IMChatContent content;
	protected final StringBuilder text;
	protected final List<Long> pids;
	protected final List<String> names;
	protected final ImPushHandler pushHandler;

	public int result = -1;

	GroupSystemEventHandler(IMGroupChatMessage message, Group group, Contact sender, IMChatContent content,
			StringBuilder text, List<Long> pids, List<String> names, ImPushHandler pushHandler) {
		this.message = message;
		this.group = group;
		this.sender = sender;
		this.content = content;
		this.text = text != null ? text : new StringBuilder();
		this.pids = pids;
		this.names = names;
		this.pushHandler = pushHandler;
	}

	public abstract void handle();

	protected boolean isMe(long serverId) {
		return serverId == MoaApplication.getInstance().getCurrentUserId();
	}

	/** 显示用的人名：自己显示为"你" */
	protected String nameOf(Contact c) {
		if (c == null) {
			return "";
		}
		return isMe(c.serverId) ? MoaApplication.getInstance().getString(R.string.im_sys_you) : c.name;
	}

	/** 成员名单，自己显示为"你"，用顿号分隔 */
	protected String memberNames() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; names != null && i < names.size(); i++) {
			if (sb.length() > 0) {
				sb.append('、');
			}
			boolean me = pids != null && i < pids.size() && isMe(pids.get(i));
			sb.append(me ? MoaApplication.getInstance().getString(R.string.im_sys_you) : names.get(i));
		}
		return sb.toString();
	}

	/** 写入消息的显示文字 */
	protected void setText(int resId, Object... args) {
		text.append(MoaApplication.getInstance().getString(resId, args));
		String s = text.toString();
		content.systemContent = s;
		message.txtContent = s;
	}

	protected static boolean isEmpty(String s) {
		return TextUtils.isEmpty(s);
	}
}
