/*
 * Conversation list for the message tab. While the fragment is resumed, a receiver listens for
 * IM-update and sync-end broadcasts. Each broadcast, each resume and each item removal restarts
 * loader 0, a MessageTaskLoader in recent mode, whose result replaces the adapter's rows. A click
 * opens the subscription list, the discussion list or a chat, depending on the row type.
 */
package com.garsadex.pocket.IM.activity.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.activity.discuss.DiscussListActivity;
import com.garsadex.pocket.IM.activity.refact.AbsMsgFragment;
import com.garsadex.pocket.IM.activity.subscriptonnumber.SubscriptionNumberActivity;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.utils.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息tab：会话列表。新消息到达、同步结束时重新加载
 */
public class MessageFragment extends AbsMsgFragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Object> {

	private static final int LOADER_ID = 0;

	private BroadcastReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list and adapter are created once here and refilled in place by onLoadFinished, so
		// the adapter always holds the same list instance.
		items = new ArrayList<ImListVO>();
		adapter = new MsgListAdapter(items);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reload();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastActions.IM_UPDATE);
		filter.addAction(BroadcastActions.ALERT_HANDLE_IM_END);
		// The receiver is registered on each resume and removed in onPause, so broadcasts sent
		// while paused are missed; the reload below catches up.
		getActivity().registerReceiver(receiver, filter);
		reload();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	public void reload() {
		// restartLoader replaces the current loader, so results come from the newest load.
		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		return new MessageTaskLoader(getActivity(), MessageTaskLoader.MODE_RECENT);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		// 列表项要用当前用户的名片(群消息是否自己发的)：登录后通讯录同步完才显示，同步完会重新加载
		if (getActivity() == null || !(data instanceof List) || MoaApplication.getInstance().getCurrentContact() == null) {
			return;
		}
		// Rows are rebuilt from scratch on every load through updateItem.
		items.clear();
		for (ImListVO vo : (List<ImListVO>) data) {
			updateItem(vo);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
	}

	@Override
	public void onItemRemoved() {
		reload();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		KeyboardUtils.hideKeyboard(getActivity());
		// Positions count the list's header views, so those are subtracted before indexing the
		// adapter.
		Object clicked = adapter.getItem(position - listView.getHeaderViewsCount());
		if (!(clicked instanceof ImListVO)) {
			return;
		}
		ImListVO item = (ImListVO) clicked;
		if (item.imType == ImListVO.ImType.SUBSCRIPTION_NUMBER_IN_MESSAGE_MAIN_LIST) {
			startActivity(new Intent(getActivity(), SubscriptionNumberActivity.class));
		} else if (item.imType == ImListVO.ImType.DISCUSSGROUP) {
			openDiscussions();
		} else {
			openChat(item);
		}
	}

	/**
	 * 打开工作讨论列表：先在后台取出全部讨论组会话
	 */
	private void openDiscussions() {
		// The background task uses the application context; the activity is checked again when the
		// task completes.
		final Context context = getActivity().getApplicationContext();
		new AsyncTask<Void, Void, List<ImListVO>>() {
			@Override
			protected List<ImListVO> doInBackground(Void... params) {
				List<ImListVO> discussions = new ArrayList<ImListVO>();
				// Reads the cached rows directly, without the cache refresh the loader does first,
				// and keeps only discussion groups.
				for (ImListVO vo : MessageTaskLoader.loadItems(context)) {
					if (vo.imType == ImListVO.ImType.DISCUSSGROUP) {
						discussions.add(vo);
					}
				}
				return discussions;
			}

			@Override
			protected void onPostExecute(List<ImListVO> discussions) {
				// If the fragment was detached in the meantime, nothing is opened.
				if (getActivity() == null) {
					return;
				}
				// The list reaches the next screen through a static field that is set just before
				// that screen starts.
				DiscussListActivity.sharedImList = discussions;
				startActivity(new Intent(getActivity(), DiscussListActivity.class));
			}
		}.execute();
	}
}
