package com.garsadex.pocket.common.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

/**
 * 按 request 在后台加载一页数据的 Loader；开始时即加载，结果缓存到下次重新加载。
 */
public abstract class BaseLoader<D> extends AsyncTaskLoader<D> {

	public LoaderRequest request;

	private D result;

	public BaseLoader(Context context, LoaderRequest request) {
		super(context);
		this.request = request;
	}

	/**
	 * 启动 Loader 的参数：Bundle 里的 "params" 为 LoaderRequest。
	 */
	public static Bundle buildArgs(long startId, boolean refresh, int start, Object data) {
		LoaderRequest<Object> request = new LoaderRequest<Object>();
		request.startId = startId;
		request.refresh = refresh;
		request.start = start;
		request.data = data;
		Bundle args = new Bundle();
		args.putParcelable("params", request);
		return args;
	}

	@Override
	protected void onStartLoading() {
		if (result != null) {
			deliverResult(result);
		}
		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(D data) {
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
