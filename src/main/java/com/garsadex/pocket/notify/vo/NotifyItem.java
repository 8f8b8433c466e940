/*
 * Flat, mutable view of one notification for a list row. Factory.fromNotification copies each
 * field of a Notification and takes the summary from getSummary. Fields are public, and favorite
 * is the only one with a setter.
 */
package com.garsadex.pocket.notify.vo;

import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.notify.pojo.Notification;

/**
 * 通知列表的一行
 */
public class NotifyItem {
	public long localId;
	public long serverId;
	public String title;
	public String summary;
	public String content;
	public String createdBy;
	public String creatorName;
	public long reachTime;
	public long expireTime;
	public boolean own;
	public boolean complete;
	public boolean favorite;
	public int readNum;
	public int replyNum;
	public int targetNum;
	public int status;
	public SendStatus sendStatus;

	public static class Factory {
		public static NotifyItem fromNotification(Notification n) {
			NotifyItem item = new NotifyItem();
			// Copies values, so later changes to the Notification do not show in the item. localId
			// is the DAO row id, and serverId is the remote id.
			item.localId = n.id;
			item.serverId = n.serverId;
			item.title = n.title;
			item.summary = n.getSummary();
			item.content = n.content;
			item.createdBy = n.createdBy;
			item.creatorName = n.creatorName;
			item.reachTime = n.reachTime;
			item.expireTime = n.expireTime;
			item.own = n.own;
			item.complete = n.complete;
			item.favorite = n.favorite;
			item.readNum = n.readNum;
			item.replyNum = n.replyNum;
			item.targetNum = n.targetNum;
			item.status = n.status;
			item.sendStatus = n.sendStatus;
			return item;
		}
	}

	public long getServerId() {
		return serverId;
	}

	public long getLocalId() {
		return localId;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public SendStatus getSendStatus() {
		return sendStatus;
	}
}
