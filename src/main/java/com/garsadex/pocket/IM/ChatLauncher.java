/*
 * Builds explicit Intents that open the chat screen for a group or a single contact, the
 * group-settings member picker and the public-account detail screen, then starts them from the
 * context or activity passed in. Chat launchers put the target under "entity" and a "type" string
 * of "group" or "contact", so MoaChatActivity can tell the two apart. The range variants also pass
 * "targetSid" and "orderby" as long extras. Several launchers record the caller under "from". No
 * fields are kept, so any instance can serve any caller.
 */
package com.garsadex.pocket.IM;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.garsadex.pocket.IM.activity.PublicAccountDetailActivity;
import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.IM.presenter.ChatRecordPresenter;
import com.garsadex.pocket.common.pojo.BaseModel;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.activity.SetToGroupActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.utils.AndroidUtils;

public class ChatLauncher {
	/**
	 * The constant's name, taken from toString, is the value written to "extra_discuss_type", so
	 * renaming a constant changes the string the chat screen receives.
	 */
	public enum DiscussType {
		NOTIFICATION,// 公告
		WORKFLOW, // 工作流
		MISSION, // 任务
		EXPENSES// 报销
		;
	}
	/**
	 * 进入聊天activity
	 * 
	 * @param context
	 * @param group
	 * @param extraFlags
	 */
	public void startGroupChat(Context context, Group group, int... extraFlags) {
		// Passes no session server id, not-from-discuss-list, not-a-discussion, and null discuss
		// type and name, so only the group, the caller and the flags vary.
		startGroupChatWithOptions(context, group, null, false, false, null, null, extraFlags);
	}

	/**
	 * Same defaults as startGroupChat, plus the sid and orderby that are forwarded as "targetSid"
	 * and "orderby".
	 */
	public void startGroupChatWithRange(Context context, Group group, long sid, long orderby, int... extraFlags) {
		startGroupChatWithOptionsAndRange(context, group, null, false, false, null, null, sid, orderby, extraFlags);
	}

	/**
	 * 进入群聊天activity
	 * 
	 * @param context
	 * @param group
	 */
	public void startGroupChatWithOptions(Context context, Group group, String sessionServerId, boolean fromDiscussList, boolean isDiscuss, DiscussType discussType, String discussGroupName, int... extraFlags) {
		Intent intent = new Intent(context, MoaChatActivity.class);
		intent.putExtra("type", "group");
		intent.putExtra("entity", group);
		intent.putExtra("extra_from_discuss_list", fromDiscussList);
		// With a null discussType the key is left out entirely instead of being stored as a null
		// string.
		if (discussType != null) {
		    intent.putExtra("extra_discuss_type", discussType.toString());
		}
		intent.putExtra("extra_discuss", isDiscuss);
		intent.putExtra("extra_session_server_id", sessionServerId);
		intent.putExtra("extra_discuss_group_name", discussGroupName);
		// Each flag is ORed into the Intent's flags; an empty varargs call adds none, and a
		// repeated flag has no further effect.
		for (int i = 0; i < extraFlags.length; i++) {
			intent.addFlags(extraFlags[i]);
		}
		// The caller's simple class name is recorded; for example, an Activity subclass named
		// ChatListActivity yields "ChatListActivity".
		intent.putExtra("from", context.getClass().getSimpleName());
		context.startActivity(intent);
	}

	/**
	 * 进入群聊天activity
	 * 
	 * @param context
	 * @param group
	 */
	public void startGroupChatWithOptionsAndRange(Context context, Group group, String sessionServerId, boolean fromDiscussList, boolean isDiscuss, DiscussType discussType, String discussGroupName, long sid, long orderby, int... extraFlags) {
		// Writes the same extras as startGroupChatWithOptions, plus the history position extras
		// below.
		Intent intent = new Intent(context, MoaChatActivity.class);
		intent.putExtra("type", "group");
		intent.putExtra("entity", group);
		intent.putExtra("extra_from_discuss_list", fromDiscussList);
		if (discussType != null) {
		    intent.putExtra("extra_discuss_type", discussType.toString());
		}
		intent.putExtra("extra_discuss", isDiscuss);
		intent.putExtra("extra_session_server_id", sessionServerId);
		intent.putExtra("extra_discuss_group_name", discussGroupName);

		intent.putExtra("targetSid", sid);
		intent.putExtra("orderby", orderby);
		for (int i = 0; i < extraFlags.length; i++) {
			intent.addFlags(extraFlags[i]);
		}
		intent.putExtra("from", context.getClass().getSimpleName());
		context.startActivity(intent);
	}

	/**
	 * 进入单聊天activity
	 * 
	 * @param context
	 * @param cont
	 * @param extraFlags
	 */
	public void startContactChat(Context context, Contact cont, int... extraFlags) {
		// Opens with sid and orderby 0 and the caller's flags.
		startContactChatWithRange(context, cont, 0, 0, extraFlags);
	}

	/**
	 * The contact path sets none of the discuss extras. startContactChat reaches this method with
	 * both sid and orderby at 0.
	 */
	public void startContactChatWithRange(Context context, Contact cont, long sid, long orderby, int... extraFlags) {
		Intent intent = new Intent(context, MoaChatActivity.class);
		intent.putExtra("type", "contact");
		intent.putExtra("entity", cont);

		intent.putExtra("targetSid", sid);
		intent.putExtra("orderby", orderby);
		for (int i = 0; i < extraFlags.length; i++) {
			intent.addFlags(extraFlags[i]);
		}
		intent.putExtra("from", context.getClass().getSimpleName());
		context.startActivity(intent);
	}

	/** 公共号--从公共号列表项打开单聊会话 */
	public void startContactChatFrom(Context context, Contact cont, String from, String fromActivity) {
		Intent intent = new Intent(context, MoaChatActivity.class);
		intent.putExtra("type", "contact");
		intent.putExtra("entity", cont);
		if (!TextUtils.isEmpty(from)) {
			intent.putExtra("from", from);
			intent.putExtra("from_activity", fromActivity);
		}
		context.startActivity(intent);
	}
	
    public void startChatWithModel(Context context, BaseModel baseModel, String centerText, boolean chatInputBarVisible,
            boolean titleRightVisible, boolean saveDataVisible, boolean longClickable, boolean loadServerData,
            boolean contentTopTipVisible) {
        Intent intent = new Intent(context, MoaChatActivity.class);
        // The type string is chosen from the runtime class, checking Contact first. Any other
        // class, or null, is logged and the method returns without starting anything.
        if (baseModel instanceof Contact) {
            intent.putExtra("type", "contact");
        } else if (baseModel instanceof Group) {
            intent.putExtra("type", "group");
        } else {
            AppLogger.log("error", "baseModel class type = " + (baseModel != null ? baseModel.getClass().getSimpleName() : "null"));
            return;
        }
        intent.putExtra("entity", baseModel);
        intent.putExtra("title_center_text", centerText);
        intent.putExtra("chat_input_bar_visible", chatInputBarVisible);
        intent.putExtra("title_right_visible", titleRightVisible);
        intent.putExtra("save_data_visible", saveDataVisible);
        intent.putExtra("long_clickable", longClickable);
        intent.putExtra("load_server_data", loadServerData);
        intent.putExtra("content_top_tip_visible", contentTopTipVisible);
        // "from" is fixed to ChatRecordPresenter's simple name whatever the calling context is.
        intent.putExtra("from", ChatRecordPresenter.class.getSimpleName());
        context.startActivity(intent);
    }

	/**
	 * 打开群设置选中成员的activity
	 * 
	 * @param activity
	 * @param group
	 *            群实体信息
	 * @param requestCode
	 */
	public void openGroupSettings(FragmentActivity activity, Group group, int requestCode) {
		// A null group leaves out "extra_group". Because the screen is started for a result, the
		// outcome returns to this activity's onActivityResult with the same requestCode.
		Intent intent = new Intent(activity, SetToGroupActivity.class);
		if (group != null) {
			intent.putExtra("extra_group", group);
		}
		activity.startActivityForResult(intent, requestCode);
		AndroidUtils.applyEnterAnimation(activity);
	}

	/**
	 * 公共号--打开详情activity
	 * 
	 * @param activity
	 * @param entity
	 *            联系人msg实体
	 * @param PublicAccountMsgServerId
	 *            公共号消息 serverId
	 */
	public void openPublicAccountDetail(Activity activity, Contact entity, long PublicAccountMsgServerId) {
		Intent intent = new Intent(activity, PublicAccountDetailActivity.class);
		if (entity != null) {
			intent.putExtra("contact", entity);
		}
		// Only a positive server id is written, so 0 or a negative id leaves "server_id" absent
		// for the receiver.
		if (PublicAccountMsgServerId > 0) {
			intent.putExtra("server_id", PublicAccountMsgServerId);
		}
		activity.startActivity(intent);
	}

	/**
	 * 公共号--打开详情activity
	 * 
	 * @param context
	 * @param entity
	 *            联系人msg实体
	 * @param PublicAccountMsgServerId
	 *            公共号消息 serverId
	 */
	public void openPublicAccountDetailFromContext(Context context, Contact entity, long PublicAccountMsgServerId) {
		// Writes the same extras as openPublicAccountDetail but takes any Context, so it can be
		// called from places that hold no Activity.
		Intent intent = new Intent(context, PublicAccountDetailActivity.class);
		if (entity != null) {
			intent.putExtra("contact", entity);
		}
		if (PublicAccountMsgServerId > 0) {
			intent.putExtra("server_id", PublicAccountMsgServerId);
		}
		context.startActivity(intent);
	}
}
