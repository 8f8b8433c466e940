/*
 * Callback whose DataResult extends CallbackResult with the data's source, either local cache or
 * network.
 */
package com.garsadex.pocket.common.callback;

/**
 * 数据回调：结果带上来源（本地缓存或网络），同一次请求可能先回本地、再回网络。
 */
public interface DataCallback {

	<T> void onResult(DataResult<T> result);

	enum ResultSource {
		LOCALE, NET
	}

	class DataResult<T> extends ResultCallback.CallbackResult<T> {
		public ResultSource source;
		/** 网络请求失败、只交出了本地缓存（之前已交过）时为 true */
		public boolean cacheOnly;
	}
}
