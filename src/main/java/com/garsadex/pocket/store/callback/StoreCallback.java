/*
 * The activities in this code post to the UI thread inside both methods instead of assuming which
 * thread calls them.
 */
package com.garsadex.pocket.store.callback;

/**
 * 商店类请求的回调：成功时带回数据，失败时带回错误码和说明
 */
public interface StoreCallback<T> {

	void onSuccess(T data);

	void onError(int errorCode, String message);
}
