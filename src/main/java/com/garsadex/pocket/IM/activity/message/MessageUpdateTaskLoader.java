/*
 * Background update of the conversation cache. Mode 1 resets one conversation's stored unread
 * count to zero and returns that row; any other mode reruns MessageTaskLoader.refreshCaches and
 * returns null.
 */
package com.garsadex.pocket.IM.activity.message;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.content.AsyncTaskLoader;

import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.cache.MessageCacheDao;
import com.garsadex.pocket.log.AppLogger;

/**
 * 更新会话缓存。mode 1：把一个会话的未读数清零；mode 2：按本地消息刷新全部会话缓存
 */
public class MessageUpdateTaskLoader extends AsyncTaskLoader<Object> {

	private final int mode;
	private final Parcelable item;

	public MessageUpdateTaskLoader(Context context, int mode, Parcelable item) {
		super(context);
		this.mode = mode;
		this.item = item;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public Object loadInBackground() {
		if (mode == 1) {
			if (item instanceof ImListVO) {
				ImListVO vo = (ImListVO) item;
				try {
					// The row is returned even when the update fails; an item that is not an
					// ImListVO gives null.
					MessageCacheDao.instance.updateUnReadCount(vo.id, vo.imType, 0);
				} catch (Exception e) {
					AppLogger.log("MessageUpdateTaskLoader", e);
				}
				return vo;
			}
			return null;
		}
		MessageTaskLoader.refreshCaches();
		return null;
	}
}
