/*
 * Wraps the server's enterprise SMS account actions in asynchronous calls. Each public method
 * queues a task on one shared single-thread executor. The task makes a blocking
 * CustomerService.request, then answers through a ResultCallback with either an error code or a
 * result object. The account lookup in account() feeds the prerequisite check, the remaining count
 * and the forbidden-word scan, so each of these asks the server afresh. consume() instead blocks
 * on the caller's thread, and getSendRecords turns server records into CustomerSendRecord pages
 * whose senders come from local contacts.
 */
package com.garsadex.pocket.customer.service;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.net.DomainSmsPrerequisiteRsp;
import com.garsadex.pocket.customer.pojo.CustomerSendRecord;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.task.pojo.SimpleContact;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 企业短信群发的账户: 购买状态、剩余条数、签名、屏蔽词与群发记录, 都在服务端
 * (CUSTOMER_SMS_ACCOUNT / CUSTOMER_SMS_SEND / CUSTOMER_SMS_RECORDS). 未购买时状态为2, 剩余0条.
 */
public class CustomerService2 {

    /**
     * A single worker runs queued tasks one at a time in submission order, so this class never has
     * two of its requests in flight at once; the direct onResult calls inside the tasks also run
     * on that worker.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * 服务端的短信账户
     */
    static class SmsAccount {
        int result;
        int status;
        /**
         * checkSmsPrerequisite treats zero or a negative value here as exhausted for statuses 1
         * and 5.
         */
        long remaining;
        long startTime;
        long endTime;
        String sign;
        /**
         * A value of zero or less makes checkSmsPrerequisite fall back to
         * CustomerService.EACH_SMS_LENGTH.
         */
        int eachLength;
        /**
         * A comma-separated list that findForbiddenWords splits; each entry is trimmed and blank
         * entries are skipped.
         */
        String forbiddenWords;
    }

    /** 一次群发: 扣除的条数与正文 */
    static class SmsSend {
        int result;
        long count;
        String content;
    }

    /** 群发记录的请求与应答 */
    static class SmsRecords {
        int result;
        long beforeId;
        int count;
        List<SmsRecord> records;
    }

    static class SmsRecord {
        long recordId;
        long senderId;
        long sendTime;
        String content;
    }

    /**
     * 在当前线程上取短信账户; 出错时结果带错误码
     */
    static ResultCallback.CallbackResult<?> account() {
        // The same SmsAccount class gives both the request body and the type to parse the reply
        // into; callers cast r.data to SmsAccount only after checking isError.
        return CustomerService.request(ActionCodes.CUSTOMER_SMS_ACCOUNT, new SmsAccount(), SmsAccount.class);
    }

    /**
     * 能否群发, 以 DomainSmsPrerequisiteRsp 回调
     */
    public static void checkSmsPrerequisite(final ResultCallback callback, boolean refresh) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<?> r = account();
                if (r.isError) {
                    CallbackUtils.errorCallback(callback, r.errorCode);
                    return;
                }
                SmsAccount p = (SmsAccount) r.data;
                DomainSmsPrerequisiteRsp rsp = new DomainSmsPrerequisiteRsp();
                rsp.status = p.status;
                // Statuses 1 and 5 become 4 when remaining is zero or below; any other status
                // passes through whatever the count. For example, status 5 with remaining 0
                // becomes 4, status 1 with remaining 3 stays 1, and status 2 with remaining 0
                // stays 2.
                if ((rsp.status == 1 || rsp.status == 5) && p.remaining <= 0) {
                    rsp.status = 4;
                }
                rsp.startTime = p.startTime;
                rsp.endTime = p.endTime;
                // A null signature is handed on as an empty string, so callers get a non-null
                // smsSign.
                rsp.smsSign = p.sign == null ? "" : p.sign;
                rsp.eachSmsLength = p.eachLength > 0 ? p.eachLength : CustomerService.EACH_SMS_LENGTH;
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
                ResultCallback.CallbackResult<?> r = account();
                if (r.isError) {
                    CallbackUtils.errorCallback(callback, r.errorCode);
                } else {
                    // The count is boxed because the callback carries an object; a negative value
                    // from the server is passed on unchanged.
                    CallbackUtils.successCallback(callback, Long.valueOf(((SmsAccount) r.data).remaining));
                }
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
                ResultCallback.CallbackResult<?> r = account();
                if (r.isError) {
                    CallbackUtils.errorCallback(callback, r.errorCode);
                    return;
                }
                // The list result is built here and given to onResult directly instead of through
                // CallbackUtils; an empty list means no word matched, and result.empty keeps its
                // default.
                ResultCallback.CallbackResult<String> result = new ResultCallback.CallbackResult<String>();
                result.list = findForbiddenWords(text, (SmsAccount) r.data);
                callback.onResult(result);
            }
        });
    }

    /**
     * Matches by plain, case-sensitive substring test and keeps each word once, in list order. For
     * example, words " a,b,,a " with text "cab" split to " a","b",""," a ", trim to a, b, (blank),
     * a, and give [a, b]. A null text or null word list gives an empty list.
     */
    static List<String> findForbiddenWords(String text, SmsAccount account) {
        List<String> found = new ArrayList<String>();
        String words = account.forbiddenWords;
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
     * 扣除一次群发的条数, 服务端记下这次群发(发送人为当前用户); 未购买或不足时不扣并返回false
     */
    static boolean consume(long count, String content) {
        SmsSend send = new SmsSend();
        send.count = count;
        send.content = content;
        // Blocks on the calling thread; only the error flag of the reply is read, so any refusal
        // by the server shows up just as false.
        return !CustomerService.request(ActionCodes.CUSTOMER_SMS_SEND, send, SmsSend.class).isError;
    }

    /**
     * 群发记录, 新的在前; beforeId 为 0 时从最新的开始, 否则取 recordId 小于它的; 以列表(result.list)回调
     */
    public static void getSendRecords(final long beforeId, final int count, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                SmsRecords req = new SmsRecords();
                // beforeId is the paging cursor and count is the page size, both sent as the
                // request body.
                req.beforeId = beforeId;
                req.count = count;
                ResultCallback.CallbackResult<?> r = CustomerService.request(ActionCodes.CUSTOMER_SMS_RECORDS, req, SmsRecords.class);
                if (r.isError) {
                    CallbackUtils.errorCallback(callback, r.errorCode);
                    return;
                }
                List<CustomerSendRecord> page = new ArrayList<CustomerSendRecord>();
                List<SmsRecord> records = ((SmsRecords) r.data).records;
                // A null records list from the server is treated as an empty page rather than
                // failing the loop.
                for (SmsRecord sent : records == null ? new ArrayList<SmsRecord>() : records) {
                    CustomerSendRecord record = new CustomerSendRecord();
                    record.recordId = sent.recordId;
                    Contact sender = ContactService.getContact(sent.senderId);
                    // The sender is looked up in the local contacts by id; an unknown id gives a
                    // blank SimpleContact, so record.sender is never null.
                    record.sender = sender == null ? new SimpleContact() : new SimpleContact(sender);
                    record.sendTime = sent.sendTime;
                    record.content = sent.content;
                    page.add(record);
                }
                ResultCallback.CallbackResult<CustomerSendRecord> result = new ResultCallback.CallbackResult<CustomerSendRecord>();
                result.list = page;
                // The empty flag is set with the list so callers can test for an empty page
                // without inspecting the list.
                result.empty = page.isEmpty();
                callback.onResult(result);
            }
        });
    }
}
