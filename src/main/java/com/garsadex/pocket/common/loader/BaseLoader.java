/*
 * Adds the usual caching lifecycle to the support AsyncTaskLoader. A delivered result is kept,
 * delivered again when loading restarts, and cleared on reset. A background load runs only when
 * nothing is cached or the content changed. Subclasses read their paging parameters from request.
 */
package com.garsadex.pocket.common.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

/**
 * 按 request 在后台加载一页数据的 Loader；开始时即加载，结果缓存到下次重新加载。
 */
public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {

	public LoaderRequest request;

	/** 为 true 时从网络加载，否则读本地缓存（由子类构造时设置）。 */
	protected boolean isNet;

	private D result;

	public BaseLoader(Context context, LoaderRequest request) {
		super(context);
		this.request = request;
	}

	/**
	 * 启动 Loader 的参数：Bundle 里的 "params" 为 LoaderRequest。startId 为分页游标（0 为第一页），count 为每页条数。
	 */
	public static Bundle createArgs(long startId, boolean refresh, int count, Object data) {
		return createArgs(startId, refresh, count, data, false);
	}

	public static Bundle createArgs(long startId, boolean refresh, int count, Object data, boolean fromCache) {
		LoaderRequest<Object> request = new LoaderRequest<Object>();
		request.startId = startId;
		// start copies startId narrowed to int; for example, startId 20 gives start 20.
		request.start = (int) startId;
		request.refresh = refresh;
		request.count = count;
		request.data = data;
		request.fromCache = fromCache;
		Bundle args = new Bundle();
		args.putParcelable("params", request);
		return args;
	}

	/**
	 * 同 createArgs，另在 Bundle 里放入 "status"
	 */
	public static Bundle createStatusArgs(long startId, boolean refresh, int count, Object data, boolean status) {
		Bundle args = createArgs(startId, refresh, count, data);
		args.putBoolean("status", status);
		return args;
	}

	@Override
	protected void onStartLoading() {
		// Hands the cached result over at once, so the UI has data while any reload runs.
		if (result != null) {
			deliverResult(result);
		}
		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(D data) {
		// Kept even while stopped, so onStartLoading can deliver it later.
		result = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		result = null;
	}
}
