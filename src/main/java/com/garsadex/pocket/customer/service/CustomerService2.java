package com.garsadex.pocket.customer.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.net.DomainSmsPrerequisiteRsp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 企业短信群发的账户: 购买状态、剩余条数、屏蔽词, 存本地设置 customer_sms.
 * 没有购买记录时为未购买(状态2), 剩余0条.
 */
public class CustomerService2 {

    static final String PREFS = "customer_sms";
    static final String KEY_STATUS = "status";
    static final String KEY_REMAINING = "remaining";
    static final String KEY_START = "start_time";
    static final String KEY_END = "end_time";
    static final String KEY_SIGN = "sign";
    static final String KEY_EACH_LENGTH = "each_length";
    static final String KEY_FORBIDDEN = "forbidden_words";

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    static SharedPreferences prefs() {
        return MoaApplication.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 能否群发, 以 DomainSmsPrerequisiteRsp 回调
     */
    public static void checkSmsPrerequisite(final ResultCallback callback, boolean refresh) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences p = prefs();
                DomainSmsPrerequisiteRsp rsp = new DomainSmsPrerequisiteRsp();
                rsp.status = p.getInt(KEY_STATUS, 2);
                if ((rsp.status == 1 || rsp.status == 5) && p.getLong(KEY_REMAINING, 0) <= 0) {
                    rsp.status = 4;
                }
                rsp.startTime = p.getLong(KEY_START, 0);
                rsp.endTime = p.getLong(KEY_END, 0);
                rsp.smsSign = p.getString(KEY_SIGN, "");
                rsp.eachSmsLength = p.getInt(KEY_EACH_LENGTH, CustomerService.EACH_SMS_LENGTH);
                CallbackUtils.successCallback(callback, rsp);
            }
        });
    }

    /**
     * 剩余可发送的短信条数, 以 Long 回调
     */
    public static void getRemainingSmsCount(final ResultCallback callback, boolean refresh) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                CallbackUtils.successCallback(callback, Long.valueOf(prefs().getLong(KEY_REMAINING, 0)));
            }
        });
    }

    /**
     * 正文里出现的屏蔽词, 以列表(result.list)回调, 没有时为空列表
     */
    public static void checkForbiddenWords(final String text, final ResultCallback callback, boolean refresh) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<String> result = new ResultCallback.CallbackResult<String>();
                result.list = findForbiddenWords(text);
                callback.onResult(result);
            }
        });
    }

    static List<String> findForbiddenWords(String text) {
        List<String> found = new ArrayList<String>();
        String words = prefs().getString(KEY_FORBIDDEN, "");
        if (text != null && words != null) {
            for (String w : words.split(",")) {
                String word = w.trim();
                if (word.length() > 0 && text.contains(word) && !found.contains(word)) {
                    found.add(word);
                }
            }
        }
        return found;
    }

    /**
     * 扣除已发送的条数, 不足时不扣并返回false
     */
    static synchronized boolean consume(long count) {
        SharedPreferences p = prefs();
        long remaining = p.getLong(KEY_REMAINING, 0);
        if (count > remaining) {
            return false;
        }
        p.edit().putLong(KEY_REMAINING, remaining - count).commit();
        return true;
    }
}
