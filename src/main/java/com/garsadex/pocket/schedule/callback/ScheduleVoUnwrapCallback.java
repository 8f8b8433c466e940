/*
 * Turns a list-style result into a single-item one. Errors pass through unchanged; otherwise the
 * first ScheduleVo of result.list, or null when the list is null or empty, is sent to nextCallback
 * as data.
 */
package com.garsadex.pocket.schedule.callback;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.schedule.vo.ScheduleVo;

import java.util.List;

/**
 * 解包vo列表，取第一个
 */
public class ScheduleVoUnwrapCallback implements ResultCallback {
    private ResultCallback nextCallback;

    public ScheduleVoUnwrapCallback(ResultCallback nextCallback) {
        this.nextCallback = nextCallback;
    }

    @Override
    public <T> void onResult(CallbackResult<T> result) {
        if (result.isError) {
            nextCallback.onResult(result);
            return;
        }

        List<T> vos = result.list;
        ScheduleVo vo = (vos != null && vos.size() > 0) ? (ScheduleVo) vos.get(0) : null;
        CallbackResult callbackResult = new CallbackResult();
        callbackResult.data = vo;
        nextCallback.onResult(callbackResult);
    }

}
