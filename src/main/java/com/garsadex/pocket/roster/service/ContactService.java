/*
 * Serves contact lookups from the local roster database and fills gaps by fetching from the
 * server. The blocking syncContacts sends a batch request, waits on a latch for up to 30 seconds,
 * then saves each returned contact on the calling thread, and the other sync paths build on it.
 * Lookups catch SQLException, log it and fall back to null, an empty list or -1. The async entry
 * points start a new thread per call and deliver results on that thread, except for a local hit in
 * getContactAsync, which calls back at once on the caller's thread.
 */
package com.garsadex.pocket.roster.service;

import android.text.TextUtils;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.vo.KeyValueVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.callback.ContactReturnCallback;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.net.ContactBatchRequest;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.pojo.Contact;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 联系人: 本地通讯录的查询, 以及从服务端同步到本地
 */
public class ContactService {

    private static final String TAG = "ContactService";

    /** 同步等待服务端的最长时间(秒) */
    private static final int SYNC_TIMEOUT = 30;

    /**
     * All methods are static, so the instance holds no state of its own.
     */
    private static final ContactService instance = new ContactService();

    private static final ContactDao contactDao = new ContactDao();

    public static ContactService getInstance() {
        return instance;
    }

    /**
     * 本地通讯录中的联系人, 没有时返回 null
     */
    public static Contact getContact(long serverId) {
        try {
            return contactDao.queryByServerId(serverId);
        } catch (SQLException e) {
            AppLogger.error(TAG, e);
            return null;
        }
    }

    /**
     * 本地通讯录中的联系人(本地没有的不在结果中)
     */
    public static List<Contact> getContacts(Set<Long> serverIds) {
        try {
            return contactDao.queryByIds(serverIds);
        } catch (SQLException e) {
            AppLogger.error(TAG, e);
            return new ArrayList<Contact>();
        }
    }

    /**
     * 本地是否已有全部联系人: 全有返回 1, 缺少时返回 0, 出错返回 -1
     */
    public static int checkLocalContacts(Set<Long> serverIds) {
        // Null or empty input counts as all present, so callers skip syncing.
        if (serverIds == null || serverIds.isEmpty()) {
            return 1;
        }
        try {
            // Compares counts only: with IDs {1,2,3} and rows found for 1 and 2, 2 < 3 gives 0.
            return contactDao.queryByIds(serverIds).size() >= serverIds.size() ? 1 : 0;
        } catch (SQLException e) {
            AppLogger.error(TAG, e);
            return -1;
        }
    }

    /**
     * 公司的管理员
     */
    public static Contact getAdminContact() {
        try {
            return contactDao.getAdminContact();
        } catch (SQLException e) {
            AppLogger.error(TAG, e);
            return null;
        }
    }

    /**
     * 保存到本地通讯录
     */
    public static void updateContact(Contact contact) {
        try {
            contactDao.saveContact(contact);
        } catch (SQLException e) {
            AppLogger.error(TAG, e);
        }
    }

    /**
     * 从本地通讯录删除
     */
    public static void deleteByServerId(long serverId) throws SQLException {
        // Unlike the other helpers, this one lets the SQLException reach the caller.
        contactDao.deleteByServerId(serverId);
    }

    /**
     * 把若干号码接成一行, 以"、"分隔, 空的跳过
     */
    public static void appendContacts(List<String> values, StringBuilder out) {
        if (values == null) {
            return;
        }
        for (String v : values) {
            if (TextUtils.isEmpty(v)) {
                continue;
            }
            // A separator goes before each value whenever out already holds text, including text
            // the caller put there before the call; with out empty and values ["a", "", " b "],
            // out becomes "a、b".
            if (out.length() > 0) {
                out.append("、");
            }
            out.append(v.trim());
        }
    }

    /**
     * 从服务端取这些联系人并存入本地(在工作线程上调用, 等待完成)。成功返回 0, 失败返回错误码(小于 0)
     */
    public static int syncContacts(Set<Long> serverIds) {
        List<KeyValueVo> keyValues = new ArrayList<KeyValueVo>();
        if (serverIds != null) {
            // Null and non-positive IDs are dropped, and each kept ID is paired with value 0 as
            // its local version for the batch overload.
            for (Long id : serverIds) {
                if (id == null || id <= 0) {
                    continue;
                }
                KeyValueVo kv = new KeyValueVo();
                kv.key = id;
                kv.value = 0;
                keyValues.add(kv);
            }
        }
        // The one-element array lets the anonymous callback set the result; that callback runs
        // before the overload returns, so ret[0] is settled by the time it is returned.
        final int[] ret = {0};
        syncContacts(keyValues, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (result.isError) {
                    // Non-negative server error codes become -1 to keep the rule that failure is
                    // below zero; for example, errorCode 500 returns -1 and errorCode -3 returns
                    // -3.
                    ret[0] = result.errorCode < 0 ? result.errorCode : -1;
                }
            }
        });
        return ret[0];
    }

    /**
     * 按(服务端ID, 本地版本)从服务端取有更新的联系人并存入本地, 完成后才返回; callback 收到存好的联系人列表。
     * 在调用线程上存入: 调用方可能正在数据库事务中(如批量保存收到的消息), 别的线程要等事务结束才能写
     */
    public static void syncContacts(List<KeyValueVo> keyValues, final ResultCallback callback) {
        final ResultCallback.CallbackResult<Contact> out = new ResultCallback.CallbackResult<Contact>();
        out.list = new ArrayList<Contact>();
        // Empty input calls back at once with an empty list and no error, without a network call.
        if (keyValues == null || keyValues.isEmpty()) {
            if (callback != null) {
                callback.onResult(out);
            }
            return;
        }
        ContactBatchRequest request = new ContactBatchRequest();
        request.keyValues = keyValues;
        // The latch and list carry the network answer from whatever thread ContactNetService calls
        // back on to this waiting thread.
        final CountDownLatch done = new CountDownLatch(1);
        final List<ResultCallback.CallbackResult<?>> answer = new ArrayList<ResultCallback.CallbackResult<?>>();
        ContactNetService.fetchContacts(request, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                answer.add(result);
                done.countDown();
            }
        });
        try {
            // A timeout or an interrupt reports errorCode -1; an answer that arrives later still
            // lands in the local list but is never saved.
            if (!done.await(SYNC_TIMEOUT, TimeUnit.SECONDS)) {
                out.isError = true;
                out.errorCode = -1;
            } else if (answer.get(0).isError) {
                out.isError = true;
                out.errorCode = answer.get(0).errorCode;
                out.message = answer.get(0).message;
            } else if (answer.get(0).list != null) {
                // Contacts are saved one at a time; a SQLException stops the loop, and contacts
                // saved before it stay in out.list while the result reports -1.
                for (Object item : answer.get(0).list) {
                    Contact c = (Contact) item;
                    contactDao.saveContact(c);
                    out.list.add(c);
                }
            }
        } catch (SQLException e) {
            AppLogger.error(TAG, e);
            out.isError = true;
            out.errorCode = -1;
        } catch (InterruptedException e) {
            out.isError = true;
            out.errorCode = -1;
        }
        if (callback != null) {
            callback.onResult(out);
        }
    }

    /**
     * 取联系人: 本地没有时从服务端同步(在工作线程上调用)
     */
    public static ContactReturnCallback getContactReturnCallback(long serverId) {
        ContactReturnCallback callback = new ContactReturnCallback();
        ResultCallback.CallbackResult<Contact> result = new ResultCallback.CallbackResult<Contact>();
        // The local database is checked first and the server is asked only on a miss; the database
        // is read again after a successful sync because syncContacts returns only a status code.
        Contact contact = getContact(serverId);
        if (contact == null) {
            Set<Long> ids = new HashSet<Long>();
            ids.add(serverId);
            if (syncContacts(ids) == 0) {
                contact = getContact(serverId);
            }
        }
        // isError depends only on whether a contact was found, so a failed sync and a contact the
        // server lacks look the same.
        result.isError = contact == null;
        result.data = contact;
        callback.onResult(result);
        return callback;
    }

    /**
     * 取联系人, 结果的 data 为联系人: 本地有且不要求 fromServer 时在调用线程上直接回调;
     * 否则在后台从服务端同步后回调
     */
    public static void getContactAsync(final long serverId, final ResultCallback callback, final boolean fromServer)
            throws SQLException {
        // When fromServer is true, the local check is skipped entirely and the work always goes to
        // the new thread.
        if (!fromServer) {
            Contact local = ContactDao.instance.queryByServerId(serverId);
            if (local != null) {
                ResultCallback.CallbackResult<Contact> result = new ResultCallback.CallbackResult<Contact>();
                result.data = local;
                callback.onResult(result);
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (fromServer) {
                    // After a forced sync, getContactReturnCallback finds the fresh local row and
                    // does not fetch again; if the forced sync failed and no local row exists, it
                    // tries a second sync.
                    syncContacts(Collections.singleton(serverId));
                }
                ContactReturnCallback r = getContactReturnCallback(serverId);
                ResultCallback.CallbackResult<Contact> result = new ResultCallback.CallbackResult<Contact>();
                result.isError = !r.success;
                result.data = r.contact;
                callback.onResult(result);
            }
        }, "contact-get").start();
    }

    /**
     * 异步取一批联系人: 本地缺少的先从服务端同步, 结果的 list 为找到的联系人
     */
    public static <P> void getContactsByPids(final Set<P> serverIds, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Set<Long> ids = new HashSet<Long>();
                // Accepts any numeric element type, such as Integer or Long IDs, by widening each
                // to long.
                for (P p : serverIds) {
                    ids.add(((Number) p).longValue());
                }
                ResultCallback.CallbackResult<Contact> result = new ResultCallback.CallbackResult<Contact>();
                // Any answer other than 1, including -1 for a query error, triggers a sync of the
                // whole set, not just the missing IDs.
                if (checkLocalContacts(ids) != 1) {
                    int ret = syncContacts(ids);
                    if (ret < 0) {
                        result.isError = true;
                        result.errorCode = ret;
                    }
                }
                // The list is read from the local database even when the sync failed, so the
                // result can carry both an error code and the contacts already held.
                result.list = getContacts(ids);
                callback.onResult(result);
            }
        }, "contact-get-batch").start();
    }

    /**
     * 异步从服务端同步一个联系人; force 为 false 时本地已有则不再请求。结果的 data 为联系人
     */
    public static void syncContact(final long serverId, final ResultCallback callback, final boolean force) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<Contact> result = new ResultCallback.CallbackResult<Contact>();
                // force skips the local lookup, so the server is asked even for contacts already
                // held.
                Contact contact = force ? null : getContact(serverId);
                if (contact == null) {
                    Set<Long> ids = new HashSet<Long>();
                    ids.add(serverId);
                    int ret = syncContacts(ids);
                    if (ret < 0) {
                        result.isError = true;
                        result.errorCode = ret;
                    }
                    // Read again after the sync; if the sync failed, data may still be an older
                    // local copy, or null.
                    contact = getContact(serverId);
                }
                result.data = contact;
                callback.onResult(result);
            }
        }, "contact-sync").start();
    }
}
