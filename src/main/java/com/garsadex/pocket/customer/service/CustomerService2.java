package com.garsadex.pocket.customer.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.net.DomainSmsPrerequisiteRsp;
import com.garsadex.pocket.customer.pojo.CustomerSendRecord;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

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
    static final String KEY_SEND_RECORDS = "send_records";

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

    static List<CustomerSendRecord> readSendRecords() {
        List<CustomerSendRecord> records = new Gson().fromJson(prefs().getString(KEY_SEND_RECORDS, "[]"),
                new TypeToken<List<CustomerSendRecord>>() {}.getType());
        return records == null ? new ArrayList<CustomerSendRecord>() : records;
    }

    /**
     * 记下一次成功的群发, 发送人为当前用户
     */
    static synchronized void addSendRecord(String content) {
        List<CustomerSendRecord> records = readSendRecords();
        CustomerSendRecord record = new CustomerSendRecord();
        record.recordId = records.isEmpty() ? 1 : records.get(0).recordId + 1;
        Contact me = MoaApplication.getInstance().getCurrentContact();
        record.sender = me == null ? new SimpleContact() : new SimpleContact(me);
        record.sendTime = System.currentTimeMillis();
        record.content = content;
        records.add(0, record);
        prefs().edit().putString(KEY_SEND_RECORDS, new Gson().toJson(records)).commit();
    }

    /**
     * 群发记录, 新的在前; beforeId 为 0 时从最新的开始, 否则取 recordId 小于它的; 以列表(result.list)回调
     */
    public static void getSendRecords(final long beforeId, final int count, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<CustomerSendRecord> page = new ArrayList<CustomerSendRecord>();
                for (CustomerSendRecord r : readSendRecords()) {
                    if ((beforeId == 0 || r.recordId < beforeId) && page.size() < count) {
                        page.add(r);
                    }
                }
                ResultCallback.CallbackResult<CustomerSendRecord> result = new ResultCallback.CallbackResult<CustomerSendRecord>();
                result.list = page;
                result.empty = page.isEmpty();
                callback.onResult(result);
            }
        });
    }
}
