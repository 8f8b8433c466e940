/*
 * Base for one kind of statistics list content. The page forwards its create, refresh and
 * load-more calls here and uses this object as its loader callbacks. Every hook here is empty, so
 * subclasses override only what they need, while onCreateLoader and onLoadFinished are left to
 * them.
 */
package com.garsadex.pocket.subscribe;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.garsadex.pocket.subscribe.common.BaseListLoaderActivity;

/**
 * 统计列表页的一种内容: 页面(BaseListLoaderActivity)把创建、刷新、加载更多和加载器回调交给它.
 */
public abstract class BaseSubscribeDelegate<D> implements LoaderManager.LoaderCallbacks<D> {

    protected BaseListLoaderActivity activity;

    public BaseSubscribeDelegate(BaseListLoaderActivity activity) {
        this.activity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** 下拉刷新 */
    public void onRefresh() {
    }

    /** 上拉加载更多 */
    public void loadMore() {
    }

    @Override
    public void onLoaderReset(Loader<D> loader) {
    }
}
