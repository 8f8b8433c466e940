/*
 * Drives the chat-record row on a chat settings screen. init finds the row and wires its click,
 * prepare hides it, and binding a group or contact stores it as target and shows the row. A click
 * first asks StoreService whether roaming records are enabled. It then opens a read-only chat with
 * target on the UI thread, passing that answer on.
 */
package com.garsadex.pocket.IM.presenter;

import android.app.Activity;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.common.callback.ResultCallback2;
import com.garsadex.pocket.common.pojo.BaseModel;
import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.store.service.ConfigureItem;
import com.garsadex.pocket.store.service.StoreService;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;

import java.util.List;

/**
 * 聊天设置页上的“聊天记录”一栏（R.id.form_chat_record）：点击后以只读方式打开与该联系人或群组的聊天，
 * 已购买漫游时记录从服务端漫游加载
 */
public class ChatRecordPresenter {

	private final Activity activity;
	private TextImageNormalForm form;
	/**
	 * The bound group or contact; it is null until a bind call, and until then the row stays
	 * hidden and clicks do nothing.
	 */
	private BaseModel target;

	public ChatRecordPresenter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 找到“聊天记录”一栏并设置点击
	 */
	public void init() {
		form = (TextImageNormalForm) activity.findViewById(R.id.form_chat_record);
		// Screens without the row leave form null, and the other view methods then skip it.
		if (form == null) {
			return;
		}
		form.setName(R.string.chat_record);
		form.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openRecords();
			}
		});
	}

	/**
	 * 绑定聊天对象之前先隐藏
	 */
	public void prepare() {
		if (form != null) {
			form.setVisibility(View.GONE);
		}
	}

	public void bindGroup(Group group) {
		target = group;
		show();
	}

	public void bindContact(Contact contact) {
		target = contact;
		show();
	}

	public void setIcon(int resId) {
		if (form != null) {
			form.setNameIcon(resId);
			form.showNameIcon(true);
		}
	}

	public void show() {
		if (form != null && target != null) {
			form.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 漫游记录要购买：已购买时从服务端加载更早的记录；未购买时只看本地记录，顶部提示未购买
	 */
	private void openRecords() {
		if (target == null) {
			return;
		}
		StoreService.queryConfigure(ConfigureModule.IM_RECORD_ROAM, new ResultCallback2<ConfigureItem>() {
			@Override
			public void onSuccess(ConfigureItem result, List<ConfigureItem> list) {
				// A null or disabled item counts as not bought, as does a failed query below.
				open(result != null && result.enabled);
			}

			@Override
			public void onFailure(int errorCode) {
				open(false);
			}
		});
	}

	private void open(final boolean bought) {
		// Posting to the UI thread starts the chat there, whichever thread the store callback runs
		// on.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new ChatLauncher().startChatWithModel(activity, target, activity.getString(R.string.chat_record),
						false, false, false, false, bought, !bought);
			}
		});
	}
}
