/*
 * Stores the outcome of a proxy request so the caller can read result and errorCode after send
 * returns; an error clears the result and is logged.
 */
package com.garsadex.pocket.workflow.http;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.log.AppLogger;

/**
 * 工作流程callback
 */
public class WorkflowCallback implements ResultCallback{
    final String tag = "WorkflowCallback";
    public String result; // 返回结果
    public int errorCode;


    @Override
    public  <T> void onResult(CallbackResult<T> callbackResult) {
        if(callbackResult.isError) {
            result = null;
            errorCode = callbackResult.errorCode;
            AppLogger.log(tag, callbackResult.toString());
        }else {
            // The error code is copied on success too, and data must be a String or the cast
            // throws ClassCastException.
            errorCode = callbackResult.errorCode;
            T t = callbackResult.data;
            // 默认返回字符串
            if(t != null )
                result = (String)t;
            else {
                result = null;
            }
        }
    }
}
