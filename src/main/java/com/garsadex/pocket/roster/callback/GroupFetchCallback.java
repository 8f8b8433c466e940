/*
 * Keeps a fetched group in public fields, so the caller can read them once the callback has run.
 */
package com.garsadex.pocket.roster.callback;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Group;

/**
 * 同步取群组的结果: 回调返回后读 success 和 group
 */
public class GroupFetchCallback implements ResultCallback {

    public boolean success;

    public Group group;

    @Override
    public <T> void onResult(CallbackResult<T> result) {
        success = result != null && !result.isError;
        // Unlike success, group also needs data to be a Group, so success can be true while group
        // is null.
        group = success && result.data instanceof Group ? (Group) result.data : null;
    }
}
