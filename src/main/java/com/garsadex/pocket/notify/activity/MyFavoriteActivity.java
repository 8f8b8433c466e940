/*
 * Shows only the favorited notifications among those received. Each refresh fetches the newest
 * page through the inherited loadNotifyRange, keeps the items whose isFavorite() is true and hands
 * them to the shared adapter. Creation, local loads and pushed refreshes all go through
 * refreshFromServer, so every path ends in the same filter-and-show callback. Tapping a row opens
 * the detail screen with request code 4098.
 */
package com.garsadex.pocket.notify.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.notify.vo.NotifyItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏（设置页"我的收藏"）：收到的通知中已收藏的，点击查看详情，长按取消收藏。
 */
public class MyFavoriteActivity extends BaseNotifyContentListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar.setCenterTextResource(R.string.mine_favorite);
		// The "sent by me" header row is hidden on this screen.
		ownSendLayout.setVisibility(View.GONE);
		listView.setAdapter(adapter);
		refreshFromServer();
	}

	@Override
	protected void refreshFromServer() {
		onRemoteChanged(pageCount);
	}

	@Override
	protected void loadFromLocal() {
		refreshFromServer();
	}

	@Override
	protected void onRemoteChanged(int limit) {
		// Filtering happens after the fetch, so a page of limit items may yield fewer favorites,
		// or none.
		loadNotifyRange(-1, limit, new DataCallback() {
			@Override
			public <T> void onResult(final DataCallback.DataResult<T> result) {
				if (isFinishing()) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The pull-down indicator is closed for network results before the error
						// check, so a failed network fetch still stops the spinner.
						if (result.source == DataCallback.ResultSource.NET) {
							pullListView.onPullDownRefreshComplete();
						}
						if (result.isError || result.data == null) {
							return;
						}
						List<NotifyItem> favorites = new ArrayList<NotifyItem>();
						for (Object o : (List) result.data) {
							NotifyItem item = (NotifyItem) o;
							if (item.isFavorite()) {
								favorites.add(item);
							}
						}
						adapter.setItems(favorites);
						onDataChanged();
					}
				});
			}
		});
	}

	@Override
	protected void onDataChanged() {
		TextView tips = (TextView) findViewById(R.id.notice_no_new_tips);
		tips.setText(R.string.notice_no_favorite);
		tips.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onReceiveRefresh() {
		refreshFromServer();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows shift list positions. With one header, position 1 is adapter index 0, and
		// tapping the header gives -1, which is ignored.
		int index = position - listView.getHeaderViewsCount();
		if (index < 0 || index >= adapter.getCount()) {
			return;
		}
		NotifyItem item = (NotifyItem) adapter.getItem(index);
		IntentLauncher.NotifyNavigator.openNotifyContentForResult(this, 4098, item.serverId, getClass().getSimpleName(), true);
	}
}
