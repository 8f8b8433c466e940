/*
 * Adds loader handling to the base list screen. Each finished load is cast to LoadResult<T> and
 * passed through handleResult, which by default only reports errors. An error shows a toast, and
 * on a first-page refresh that did not come from cache the list also switches to its failure view.
 * Subclasses call handleListResult with the loaded items to choose between the empty view and the
 * content. loadData from the list controller is forwarded to the onDataLoad hook.
 */
package com.garsadex.pocket.subscribe.common;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.loader.BaseLoader;
import com.garsadex.pocket.common.loader.LoadResult;
import com.garsadex.pocket.utils.CollectionUtils;

import java.util.List;

public abstract class BaseListLoaderActivity<T> extends BaseListActivity implements LoaderManager.LoaderCallbacks {

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// Throws ClassCastException if a loader delivers anything other than a LoadResult.
		LoadResult<T> result = (LoadResult<T>) data;
		handleResult(loader, result);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void handleResult(Loader<LoadResult<T>> loader, LoadResult<T> result) {
		showLoadResult(loader, result);
	}

	/**
	 * 提示加载的错误信息
	 */
	public void showLoadResult(Loader<LoadResult<T>> loader, LoadResult<T> result) {
		if (result == null || !(loader instanceof BaseLoader)) {
			return;
		}
		BaseLoader baseLoader = (BaseLoader) loader;
		if (result.isError) {
			showCenterToast(new ErrorHandler().getErrorMessage(this, result.errorCode));
			// Only a first-page, non-cached refresh replaces the list with the failure view. Later
			// pages and cached loads keep their current content and only show the toast.
			if (baseLoader.request.refresh && baseLoader.request.start == 0 && !baseLoader.request.fromCache) {
				listController.showLoadFailed();
			}
		}

	}

	/**
	 * 处理 list
	 * 
	 * @param noContent
	 *            为空时的提示文本
	 */
	public void handleListResult(Loader<LoadResult<T>> loader, List list, String noContent) {
		if (!(loader instanceof BaseLoader)) {
			return;
		}
		BaseLoader baseLoader = (BaseLoader) loader;
		if (baseLoader.request == null) {
			return;
		}
		// The empty view appears only when the first page (start 0) is null or empty, and an empty
		// later page still shows content. A null or empty noContent falls back to the default
		// no_content string.
		if (baseLoader.request.start == 0 && !CollectionUtils.isNotEmpty(list)) {
			if (TextUtils.isEmpty(noContent)) {
				listController.setEmptyText(getString(R.string.no_content));
			} else {
				listController.setEmptyText(noContent);
			}
			listController.showEmptyView();
		} else {
			listController.showContent();
		}
	}

	@Override
	public void loadData() {
		onDataLoad();
	}

	public void onDataLoad() {

	}

	public void onDataReady() {

	}
}
