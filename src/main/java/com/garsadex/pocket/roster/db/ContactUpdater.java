/*
 * Fills in contact and group details on demand and blocks the caller while doing so.
 * loadContactDetail copies the stored blob from the local contact row. update asks the server for
 * one group and waits on a latch for at most GROUP_FETCH_TIMEOUT seconds. It then copies the fresh
 * fields into the caller's object and saves that object locally by server id.
 */
package com.garsadex.pocket.roster.db;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 按需补全联系人/群组的明细(同步执行)
 */
public class ContactUpdater {

    private static final String TAG = "ContactUpdater";

    /** 从服务端刷新群组时最多等待的秒数 */
    private static final int GROUP_FETCH_TIMEOUT = 15;

    /**
     * 联系人没有明细(电话、邮箱等)时从本地库补上
     */
    public static void loadContactDetail(Contact contact) {
        // A contact that already has a blob is left as it is. Only the blob is copied, and every
        // other field keeps the caller's value.
        if (contact == null || contact.contactBlob != null) {
            return;
        }
        try {
            Contact stored = ContactDao.instance.queryByServerId(contact.serverId);
            if (stored != null) {
                contact.contactBlob = stored.contactBlob;
            }
        } catch (SQLException e) {
            AppLogger.error(TAG, e);
        }
    }

    /**
     * 从服务端取群组的最新资料(含子部门顺序), 存入本地并写回 group; 失败时 group 保持原样。
     * 会阻塞调用线程, 只在后台线程调用
     */
    public static void update(final Group group) {
        // A group without a positive server id is skipped.
        if (group == null || group.serverId <= 0) {
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-slot array lets the callback hand back the matched group. The latch countdown
        // makes that write visible to this thread after await.
        final Group[] fetched = new Group[1];
        ContactNetService.fetchGroups(Collections.singletonList(group.serverId), new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (!result.isError && result.list != null) {
                    for (Object o : (List<?>) result.list) {
                        Group g = (Group) o;
                        // Only the group with the requested id is taken from the returned list.
                        if (g.serverId == group.serverId) {
                            fetched[0] = g;
                        }
                    }
                }
                latch.countDown();
            }
        });
        try {
            // The return value of await is ignored. On a timeout fetched[0] is normally still
            // null, so the group is left unchanged.
            latch.await(GROUP_FETCH_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before giving up.
            Thread.currentThread().interrupt();
            return;
        }
        Group latest = fetched[0];
        if (latest == null) {
            return;
        }
        group.name = latest.name;
        group.groupBlob = latest.groupBlob;
        group.subGroupCount = latest.subGroupCount;
        group.memberCount = latest.memberCount;
        group.version = latest.version;
        try {
            GroupManager.dao.saveGroup(group);
        } catch (SQLException e) {
            AppLogger.error(TAG, e);
        }
    }
}
