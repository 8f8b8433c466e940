/*
 * Opens the person detail screen for a positive person id read from data; it never calls back.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;

import com.garsadex.pocket.IntentLauncher;

import org.json.JSONObject;

/**
 * 打开人员详情：data 为人员 id（或 {"pid": id}）
 */
public class PersonalDataCall extends JsCall {

    public PersonalDataCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        long pid = readPid(params);
        if (pid > 0) {
            IntentLauncher.startPersonDetail(context, pid);
        }
    }

    /**
     * data 可以直接是 id，也可以是带 pid 的对象；没有时为 0
     */
    static long readPid(JSONObject params) {
        // The object form is checked first. {"data":{"pid":7}} and {"data":7} both give 7, and a
        // missing value gives 0, which callers ignore.
        JSONObject data = params.optJSONObject("data");
        if (data != null) {
            return data.optLong("pid", 0);
        }
        return params.optLong("data", 0);
    }

    @Override
    protected String toResult(Object result) {
        return null;
    }

    @Override
    protected String getCallbackId() {
        return null;
    }
}
