/*
 * Passes each search result unchanged to the callback given through setCallback.
 */
package com.garsadex.pocket.roster.callback;

import com.garsadex.pocket.common.callback.ResultCallback;

import java.util.Set;

/**
 * 服务端搜索成员的回调: 结果(data 为 ContactSearchResponse)交给 setCallback 给的回调
 */
public class SearchContactCallback implements ResultCallback {

    private ResultCallback callback;

    /** 本次搜索已显示过的成员(调用方的集合) */
    public Set<Long> searchedIds;

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public <T> void onResult(CallbackResult<T> result) {
        // Results that arrive with no callback set are dropped. searchedIds is not read here.
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
