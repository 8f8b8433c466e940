/*
 * Tracks upload progress per message id. The send path calls updateProgress, the adapter polls
 * getProgress, and an optional listener hears every update. Both methods lock the same map, so a
 * read never sees an update half-applied.
 */
package com.garsadex.pocket.IM.activity;

import android.support.v4.util.LongSparseArray;

import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;

/**
 * 聊天页图片上传进度：发送回调报告进度，适配器按消息读取进度显示
 */
public class PictureUploader {

	public interface ProgressListener {
		void onProgress(IMBaseChatMessage message, int progress);
	}

	private final LongSparseArray<Integer> progresses = new LongSparseArray<Integer>();

	private ProgressListener progressListener;

	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

	/** 记录一条图片消息的上传进度（0-100），100表示上传完成 */
	public void updateProgress(IMBaseChatMessage message, int progress) {
		if (message == null) {
			return;
		}
		synchronized (progresses) {
			// Reaching 100 or more drops the entry, so getProgress then returns -1, the same as
			// for a message never uploaded. After an update of 40 it returns 40; after 100 it
			// returns -1.
			if (progress >= 100) {
				progresses.remove(message.id);
			} else {
				progresses.put(message.id, progress);
			}
		}
		// The listener runs outside the lock, on the caller's thread, and receives every value
		// including 100.
		if (progressListener != null) {
			progressListener.onProgress(message, progress);
		}
	}

	/** 上传中的进度，不在上传中返回-1 */
	public int getProgress(IMBaseChatMessage message) {
		synchronized (progresses) {
			Integer p = message == null ? null : progresses.get(message.id);
			return p == null ? -1 : p;
		}
	}
}
