/*
 * Shows received notifications, with pull-down refresh of the newest page and pull-up loading of
 * older ones, both through the inherited loadNotifyRange. A load can report local and network
 * results, and the code acts on each. Only a network result stamps lastUpdateTime or closes the
 * pull-down indicator, and a network result or an error ends a pull-up load. The header row opens
 * the sent list and closes this screen.
 */
package com.garsadex.pocket.notify.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.notify.vo.NotifyItem;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.util.List;

/**
 * 我收到的工作通知。列表头的"我发出的"进入 NotifyOwnSendContentListActivity。
 * 先显示本地的一页, 服务器的结果到后替换; 上拉加载更早的。
 */
public class NotifyContentListActivity extends BaseNotifyContentListActivity {

	/** 上一次从服务器刷新的时间 */
	public static long lastUpdateTime = 0;
	/**
	 * Blocks overlapping pull-up loads; it is cleared only on an error or a network result.
	 */
	private boolean loadingMore = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ownSendLayout.setVisibility(View.VISIBLE);
		ownSendLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(NotifyContentListActivity.this, NotifyOwnSendContentListActivity.class));
				finish();
			}
		});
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
	protected long getLastSyncTime() {
		return lastUpdateTime;
	}

	@Override
	protected void onRemoteChanged(int limit) {
		loadNotifyRange(-1, limit, new DataCallback() {
			@Override
			public <T> void onResult(final DataCallback.DataResult<T> result) {
				if (isFinishing()) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result.isError) {
							// Only a network failure ends the refresh, and an empty list then
							// shows the touch-to-load view; a local failure changes nothing.
							if (result.source == DataCallback.ResultSource.NET) {
								pullListView.onPullDownRefreshComplete();
								if (adapter.getCount() == 0) {
									touchToLoadView.setVisibility(View.VISIBLE);
								}
							}
							return;
						}
						List items = (List) result.data;
						if (items != null) {
							// A full page means more may exist. With pageCount 20, 20 items enable
							// pull-up and 19 disable it.
							pullListView.setPullLoadEnabled(items.size() >= pageCount);
							adapter.setItems(items);
						}
						if (result.source == DataCallback.ResultSource.NET) {
							lastUpdateTime = System.currentTimeMillis();
							pullListView.onPullDownRefreshComplete();
						}
						onDataChanged();
					}
				});
			}
		});
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (loadingMore) {
			return;
		}
		loadingMore = true;
		// The count is taken before the request. Each result replaces everything from this index,
		// so a local page followed by a network page for the same range overwrites the first
		// instead of stacking.
		final int from = adapter.getCount();
		loadNotifyRange(adapter.getOldestTime(), pageCount, new DataCallback() {
			@Override
			public <T> void onResult(final DataCallback.DataResult<T> result) {
				if (isFinishing()) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						List items = (List) result.data;
						if (!result.isError && items != null) {
							adapter.setItemsFrom(from, items);
							// Only a short network page ends paging, because a short local page
							// may be followed by a fuller network one.
							if (result.source == DataCallback.ResultSource.NET && items.size() < pageCount) {
								pullListView.setHasMoreData(false);
							}
						}
						if (result.isError || result.source == DataCallback.ResultSource.NET) {
							loadingMore = false;
							pullListView.onPullUpRefreshComplete();
						}
					}
				});
			}
		});
	}

	@Override
	protected void onDataChanged() {
		TextView tips = (TextView) findViewById(R.id.notice_no_new_tips);
		tips.setText(R.string.notice_no_received);
		tips.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onReceiveRefresh() {
		refreshFromServer();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int index = position - listView.getHeaderViewsCount();
		if (index < 0 || index >= adapter.getCount()) {
			return;
		}
		NotifyItem item = (NotifyItem) adapter.getItem(index);
		// Only rows that reached the server open. Rows without a server id, or still sending or
		// failed, are ignored.
		if (item.serverId > 0 && (item.sendStatus == null || item.sendStatus == SendStatus.SUCCESS)) {
			IntentLauncher.NotifyNavigator.openNotifyContentForResult(this, 4098, item.serverId, getClass().getSimpleName(), true);
		}
	}
}
