/*
 * Displays subscription-number rows in a list and turns taps into navigation. onCreate builds the
 * items list and a MsgListAdapter over that same list, so setItems and the click handler change
 * items in place and then notify the adapter. Each onStart asks the hosting
 * SubscriptionNumberActivity to reload, and the activity pushes the results back through setItems.
 */
package com.garsadex.pocket.IM.activity.subscriptonnumber;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.activity.message.MessageComparator;
import com.garsadex.pocket.IM.activity.refact.AbsMsgFragment;
import com.garsadex.pocket.subscribe.SubscribeHelper;
import com.garsadex.pocket.subscribe.model.SubscribeAccountHelper;
import com.garsadex.pocket.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SubscriptionNumberListFragment extends AbsMsgFragment implements AdapterView.OnItemClickListener {

	private SubscriptionNumberActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is given this exact list, so every later change to items shows after
		// notifyDataSetChanged without a new adapter.
		items = new ArrayList<ImListVO>();
		adapter = new MsgListAdapter(items);

		FragmentActivity fragmentActivity = this.getActivity();
		// When the host is some other activity this field stays null, and onStart then skips the
		// load.
		if (fragmentActivity instanceof SubscriptionNumberActivity) {
			activity = (SubscriptionNumberActivity) fragmentActivity;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();

		// This runs on every start, so returning to the screen reloads the list.
		if (activity != null) {
			activity.restartMessageLoader();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 用新数据替换列表内容
	 */
	public void setItems(List<ImListVO> itemsList) {
		// A null list is ignored. Each entry goes through the inherited updateItem instead of a
		// plain add, and the whole list is then sorted once with MessageComparator.
		if (adapter != null && itemsList != null) {
			items.clear();
			for (int i = 0; i < itemsList.size(); i++) {
				updateItem(itemsList.get(i));
			}

			if (items != null) {
				Collections.sort(items, new MessageComparator());
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		KeyboardUtils.hideKeyboard(getActivity());

		// ListView positions count header views, so they are subtracted before indexing the
		// adapter; with one header, tapping position 1 reads adapter item 0.
		Object obj = adapter.getItem(position - listView.getHeaderViewsCount());
		if (obj instanceof ImListVO) {
			ImListVO item = (ImListVO) obj;
			// Unread state is cleared on the row right away and then handed to the activity's
			// update loader, id 3.
			item.unreadCount = 0;
			item.remindText = "";
			// 更新数据
			adapter.notifyDataSetChanged();
			((SubscriptionNumberActivity) getActivity()).restartUpdateLoader(item);

			// sid处理
			long sid = SubscribeAccountHelper.getSubscribeSid(item.id);
			// Special sids open an in-app chat, after a blank contact name is filled from the item
			// name; all other sids open the subscription account page.
			if (SubscribeAccountHelper.isSpecialSid(sid)) {
				if (item.contact != null && TextUtils.isEmpty(item.contact.name) && !TextUtils.isEmpty(item.name)) {
					item.contact.name = item.name;
				}
				openChat(item);
			} else {
				SubscribeHelper.openSubscribeAccount(getActivity(), sid);
			}
		}
	}
}
