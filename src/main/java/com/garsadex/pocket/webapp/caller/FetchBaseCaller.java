/*
 * Base for calls whose result arrives later. onResult serializes the result with Gson and passes
 * the JSON to the host, and does nothing when no host is waiting.
 */
package com.garsadex.pocket.webapp.caller;

import com.garsadex.pocket.webapp.CallerHost;
import com.google.gson.Gson;

/**
 * 需要打开其它界面取结果的调用：界面返回后，结果转成 JSON 交给等待的 CallerHost
 */
public abstract class FetchBaseCaller {

    public void onResult(Object result, CallerHost host) {
        if (host != null) {
            host.callback(toJson(result));
        }
    }

    /**
     * 结果转成交给网页的 JSON；null 为 "null"
     */
    protected String toJson(Object result) {
        return new Gson().toJson(result);
    }
}
