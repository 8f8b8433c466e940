/*
 * Holds the notification rows for the list screens and draws each one as a title, a time, a state
 * line and a favorite mark. Callers replace the list with setItems, extend it with appendItems or
 * setItemsFrom, and patch single rows by server id or local id as sends, reads, replies and
 * favorites change. Each method that changes a row it found ends with notifyDataSetChanged.
 * indexOf treats two items as the same when their positive local ids or positive server ids match.
 */
package com.garsadex.pocket.notify.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.notify.vo.NotifyItem;
import com.garsadex.pocket.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知列表: 按时间从新到旧
 */
public class NotifyContentAdapter extends BaseAdapter {

	private final Context context;
	private final ImageLoader imageLoader;
	/**
	 * This list is public, but setItems and setItemsFrom replace it, so outside references to the
	 * old list stop following the adapter.
	 */
	public List<NotifyItem> dataList = new ArrayList<NotifyItem>();
	/** 刷新阅读数、回复数时的分页起点, -1 为最新一页 */
	public long reachTime = -1;

	public NotifyContentAdapter(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
	}

	public List<NotifyItem> getItems() {
		return dataList;
	}

	@SuppressWarnings("unchecked")
	public void setItems(List items) {
		// Copies the given list, so later changes the caller makes to it do not reach the adapter.
		dataList = new ArrayList<NotifyItem>(items);
		notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	public void appendItems(List items) {
		// Skips items already present by local or server id, so reloading a page does not
		// duplicate rows.
		for (NotifyItem item : (List<NotifyItem>) items) {
			if (indexOf(item) < 0) {
				dataList.add(item);
			}
		}
		notifyDataSetChanged();
	}

	/** 位置 from 之后的换成 items(服务器返回的那一页) */
	@SuppressWarnings("unchecked")
	public void setItemsFrom(int from, List items) {
		// from is clamped to the range 0 to size. With 30 rows, from 50 becomes 30 and from -3
		// becomes 0. Rows before from are kept, and the new page is appended after them, minus
		// duplicates.
		from = Math.max(0, Math.min(from, dataList.size()));
		List<NotifyItem> head = new ArrayList<NotifyItem>(dataList.subList(0, from));
		dataList = head;
		appendItems(items);
	}

	/** 新的一条放在最前(同一条已在列表中时不重复) */
	public void addItem(NotifyItem item) {
		int i = indexOf(item);
		if (i >= 0) {
			// A matching row is replaced in place and keeps its position.
			dataList.set(i, item);
		} else {
			dataList.add(0, item);
		}
		notifyDataSetChanged();
	}

	public void removeItem(NotifyItem item) {
		dataList.remove(item);
		notifyDataSetChanged();
	}

	public void removeByServerId(long serverId) {
		// Walks backward so removals do not shift rows not yet visited; every row with this server
		// id is removed.
		for (int i = dataList.size() - 1; i >= 0; i--) {
			if (dataList.get(i).serverId == serverId) {
				dataList.remove(i);
			}
		}
		notifyDataSetChanged();
	}

	/** 按本地 id 或服务器 id 替换 */
	public void updateItem(NotifyItem item) {
		int i = indexOf(item);
		if (i >= 0) {
			dataList.set(i, item);
			notifyDataSetChanged();
		}
	}

	public void updateItem(long serverId, boolean isComplete, int replyNum, int readNum, boolean isFavorite) {
		NotifyItem item = findByServerId(serverId);
		if (item != null) {
			item.complete = isComplete;
			// Negative counts mean unknown and keep the stored values, while complete and favorite
			// are always overwritten.
			if (replyNum >= 0) {
				item.replyNum = replyNum;
			}
			if (readNum >= 0) {
				item.readNum = readNum;
			}
			item.favorite = isFavorite;
			notifyDataSetChanged();
		}
	}

	public void updateCounts(long serverId, int readNum, int replyNum) {
		NotifyItem item = findByServerId(serverId);
		if (item != null) {
			item.readNum = readNum;
			item.replyNum = replyNum;
			notifyDataSetChanged();
		}
	}

	public void refreshItem(NotifyItem item) {
		notifyDataSetChanged();
	}

	/** 服务器上的状态和时间 */
	public void refreshItem(long serverId, int status, long time) {
		NotifyItem item = findByServerId(serverId);
		if (item != null) {
			item.status = status;
			// A time of 0 or less keeps the current reachTime.
			if (time > 0) {
				item.reachTime = time;
			}
			notifyDataSetChanged();
		}
	}

	/** 发送结果: 本地 id 为 preId 的那条得到服务器 id 和状态 */
	public void updateSendResult(int preId, long serverId, SendStatus status) {
		NotifyItem item = findByLocalId(preId);
		if (item != null) {
			// The server id is taken only when positive; the send status is set in either case.
			if (serverId > 0) {
				item.serverId = serverId;
			}
			item.sendStatus = status;
			notifyDataSetChanged();
		}
	}

	public void setSendStatus(long localId, SendStatus status) {
		// Passing -1 leaves the server id untouched, since updateStatus writes only ids of 0 or
		// more.
		updateStatus(localId, -1, status);
	}

	public void updateStatus(long localId, SendStatus status) {
		updateStatus(localId, -1, status);
	}

	public void updateStatus(long localId, long serverId, SendStatus status) {
		NotifyItem item = findByLocalId(localId);
		if (item != null) {
			if (serverId >= 0) {
				item.serverId = serverId;
			}
			item.sendStatus = status;
			notifyDataSetChanged();
		}
	}

	/** 最早一条的时间(上拉加载更早的), 没有时为 -1 */
	public long getOldestTime() {
		long oldest = -1;
		for (NotifyItem item : dataList) {
			// A linear scan for the smallest reachTime. For example, times 300, 100 and 200 give
			// 100.
			if (oldest < 0 || item.reachTime < oldest) {
				oldest = item.reachTime;
			}
		}
		return oldest;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when rows are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_notify_content, parent, false);
		}
		NotifyItem item = dataList.get(position);
		((TextView) convertView.findViewById(R.id.txt_notify_title)).setText(item.summary);
		((TextView) convertView.findViewById(R.id.txt_notify_time)).setText(DateUtils.formatDateTime(item.reachTime));
		TextView state = (TextView) convertView.findViewById(R.id.txt_notify_state);
		// State text is chosen in this order: sending; then failure, where status 1 shows revoked
		// and anything else shows failed; then own notifications with read, target and reply
		// counts; then read or unread for received ones.
		if (item.sendStatus == SendStatus.SENDING) {
			state.setText(R.string.notice_state_sending);
		} else if (item.sendStatus == SendStatus.FAILURE) {
			state.setText(item.status == 1 ? R.string.notice_state_revoked : R.string.notice_state_failed);
		} else if (item.own) {
			state.setText(context.getString(R.string.notice_state_read_count, item.readNum, item.targetNum, item.replyNum));
		} else {
			state.setText(item.complete ? R.string.notice_state_read : R.string.notice_state_unread);
		}
		convertView.findViewById(R.id.img_notify_favorite).setVisibility(item.favorite ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private NotifyItem findByServerId(long serverId) {
		for (NotifyItem item : dataList) {
			if (item.serverId == serverId) {
				return item;
			}
		}
		return null;
	}

	private NotifyItem findByLocalId(long localId) {
		for (NotifyItem item : dataList) {
			if (item.localId == localId) {
				return item;
			}
		}
		return null;
	}

	private int indexOf(NotifyItem item) {
		for (int i = 0; i < dataList.size(); i++) {
			NotifyItem o = dataList.get(i);
			// The searched item's id must be positive to match, so an item with neither id
			// positive is never found and appendItems always adds it.
			if ((item.localId > 0 && o.localId == item.localId) || (item.serverId > 0 && o.serverId == item.serverId)) {
				return i;
			}
		}
		return -1;
	}
}
