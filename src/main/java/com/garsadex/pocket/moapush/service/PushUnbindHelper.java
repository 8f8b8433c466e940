/*
 * Clears push parameters synchronously on the caller's thread, unlike PushRequestRunner, which
 * always spawns a thread.
 */
package com.garsadex.pocket.moapush.service;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.moapush.api.PushApi;

import java.io.IOException;

/**
 * 推送解绑辅助类
 */
public class PushUnbindHelper {

    //-解绑
    public void unbindPush(final ResultCallback callback)
    {
        try {
            PushApi.clearPushParams(callback);
        } catch (IOException e) {
            // An IOException is reported through exceptionCallback, not ioErrorCallback.
            CallbackUtils.exceptionCallback(callback);
        }
    }
}
