/*
 * Keeps the local contact database in step with the server's organization data and reads
 * department contents back out of it. syncStructure fetches the whole organization, saves groups,
 * memberships and contacts through save, refreshes the logged-in contact, and blocks its caller
 * until that is done or the wait ends. LoadTask combines an optional sync, a snapshot read and a
 * contact count on a pool thread, and hands the results to an OnPullRefreshCallback on the main
 * thread. syncStructure and syncForOwnCard lock the same class monitor, so only one of them runs
 * at a time.
 */
package com.garsadex.pocket.roster.activity;

import android.os.AsyncTask;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.ContactRelatedType;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.vo.ContactChange;
import com.garsadex.pocket.roster.vo.GroupItem;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 组织架构: 从服务端取全部部门和成员, 存入本地通讯录
 */
public class StructureService {

    private static final String TAG = "StructureService";

    /** 上次同步组织架构的时间 */
    private static final String KEY_SYNC_TIME = "roster_structure_sync_time";

    /**
     * 加载组织架构的结果
     */
    public interface OnPullRefreshCallback {
        /** 部门的下级部门和成员; 加载失败时为 null */
        void onPullDataCallback(RosterSnapshot snapshot);

        /** 上次同步的时间, 0 为从未同步 */
        void onUpdateTimeCallback(long updateTime);

        /** 通讯录中的人数 */
        void onPersonNumberCallback(long personNum);
    }

    /**
     * 一次加载, 可取消
     */
    public static class LoadTask extends AsyncTask<Void, Void, Void> {

        private final long groupId;
        private final boolean pullDown;
        private final OnPullRefreshCallback callback;

        LoadTask(long groupId, boolean pullDown, OnPullRefreshCallback callback) {
            this.groupId = groupId;
            this.pullDown = pullDown;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            SharePreferenceUtil prefs = MoaApplication.getInstance().getPreferences();
            RosterSnapshot snapshot = null;
            boolean synced = false;
            // Syncs on pull-down, or when the stored time is 0. The time is stored only after
            // success, so a failed first sync is tried again on the next load.
            if (pullDown || prefs.getLong(KEY_SYNC_TIME) == 0) {
                synced = syncStructure() == 0;
                if (synced) {
                    prefs.saveLong(KEY_SYNC_TIME, System.currentTimeMillis());
                }
            }
            // A cancelled task stops before reading the database; AsyncTask then skips
            // onPostExecute, so the callback is never called.
            if (isCancelled()) {
                return null;
            }
            // A pull-down whose sync failed leaves snapshot null, so the callback gets null.
            // Otherwise the local snapshot is read. Given the check above, changed ends up true
            // exactly when this load synced successfully.
            if (!pullDown || synced) {
                snapshot = snapshotOf(groupId);
                if (snapshot != null) {
                    snapshot.changed = synced || pullDown;
                }
            }
            // Read after the possible save, so a successful sync reports its new time.
            updateTime = prefs.getLong(KEY_SYNC_TIME);
            result = snapshot;
            try {
                personCount = DaoProvider.getDao(Contact.class).countOf();
            } catch (Exception e) {
                AppLogger.error(TAG, e);
            }
            return null;
        }

        private long updateTime;
        private RosterSnapshot result;
        /**
         * -1 marks a failed count, in which case onPersonNumberCallback is skipped.
         */
        private long personCount = -1;

        /** 结果在主线程上交给回调(回调里会改界面) */
        @Override
        protected void onPostExecute(Void unused) {
            // Calls go in a fixed order: update time, then data, then the person count when it is
            // known.
            callback.onUpdateTimeCallback(updateTime);
            callback.onPullDataCallback(result);
            if (personCount >= 0) {
                callback.onPersonNumberCallback(personCount);
            }
        }
    }

    /**
     * 在后台加载部门的下级部门和成员; pullDown 时先从服务端同步, 从未同步过时也先同步
     */
    public static LoadTask loadStructure(long groupId, boolean pullDown, boolean showError, OnPullRefreshCallback callback) {
        LoadTask task = new LoadTask(groupId, pullDown, callback);
        // The task is returned so the caller can cancel it; with THREAD_POOL_EXECUTOR it does not
        // wait behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * 本地通讯录中一个部门的下级部门和在职成员
     */
    static RosterSnapshot snapshotOf(long groupId) {
        // Any database error yields null, the same value LoadTask passes on for no data.
        try {
            RosterSnapshot snapshot = new RosterSnapshot();
            snapshot.group = GroupManager.dao.getGroup(groupId);
            snapshot.items = GroupItem.fromGroups(GroupManager.dao.getChildGroups(groupId));
            snapshot.contacts = ContactChange.fromContacts(new GroupMemberDao().getMembers(groupId));
            return snapshot;
        } catch (Exception e) {
            AppLogger.error(TAG, e);
            return null;
        }
    }

    /**
     * 同步组织架构(在工作线程上调用, 等待完成)。成功返回 0, 否则返回错误码
     */
    public static synchronized int syncStructure() {
        // Holder arrays let the callback write the result and signal completion. ret starts at -1
        // and keeps that value if the callback has not run when the wait ends.
        final int[] ret = {-1};
        final CountDownLatch done = new CountDownLatch(1);
        ContactNetService.fetchOrgan(new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                try {
                    if (result.isError) {
                        // Negative server codes pass through and anything else becomes -1, so
                        // callers only see 0 or a negative value. For example, errorCode -3 gives
                        // -3 and errorCode 5 gives -1.
                        ret[0] = result.errorCode < 0 ? result.errorCode : -1;
                    } else {
                        save((ContactNetService.OrganResult) result.data);
                        // Runs only after save succeeded, so the logged-in contact is read from
                        // the freshly stored records.
                        refreshCurrentContact();
                        ret[0] = 0;
                    }
                } catch (Exception e) {
                    AppLogger.error(TAG, e);
                    ret[0] = -1;
                } finally {
                    // countDown in finally releases the waiting caller even when saving throws.
                    done.countDown();
                }
            }
        });
        try {
            // If the 30 seconds pass first, the value returned is whatever ret holds at that
            // moment.
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait counts as failure.
            return -1;
        }
        return ret[0];
    }

    /**
     * 还没有当前用户的名片时同步组织架构(登录后的同步没能完成时, 如网络中断, 连接恢复后再来); 正在同步时等它完成再看。
     * 这次同步成功时返回 true
     */
    public static synchronized boolean syncForOwnCard() {
        // The && short-circuits, so with a current contact present no sync happens and false is
        // returned.
        return MoaApplication.getInstance().getCurrentContact() == null && syncStructure() == 0;
    }

    /**
     * 登录用户的资料改用本地通讯录中刚同步的记录
     */
    private static void refreshCurrentContact() {
        MoaApplication app = MoaApplication.getInstance();
        Contact self = ContactService.getContact(app.getCurrentUserId());
        // With no local record for the current user ID, the previous contact object is kept.
        if (self != null) {
            app.setCurrentContact(self);
        }
    }

    /**
     * 部门整体替换; 成员按其所在部门重新归属。随同带来的团队(用户所在的)按其成员列表归属
     */
    static void save(ContactNetService.OrganResult organ) throws Exception {
        // Each group's memberships are deleted and rebuilt. Non-ORGAN groups get Related_Group
        // rows from memberIds, while ORGAN groups are refilled only by the contact loop below.
        GroupMemberDao members = new GroupMemberDao();
        for (Group g : organ.groups) {
            GroupManager.dao.saveGroup(g);
            members.deleteByGroup(g.serverId);
            if (g.type != GroupType.ORGAN) {
                for (Long pid : g.memberIds) {
                    join(members, pid, g.serverId, ContactRelatedType.Related_Group);
                }
            }
        }
        ContactDao contactDao = new ContactDao();
        // contacts and deptIds are parallel lists, with deptIds.get(i) giving the department of
        // contacts.get(i), so deptIds needs an entry for every contact. A deptId of 0 or less adds
        // no membership.
        for (int i = 0; i < organ.contacts.size(); i++) {
            // The membership uses the serverId of the contact returned by saveContact.
            Contact c = contactDao.saveContact(organ.contacts.get(i));
            long deptId = organ.deptIds.get(i);
            if (deptId > 0) {
                join(members, c.serverId, deptId, ContactRelatedType.Related_Organ);
            }
        }
    }

    private static void join(GroupMemberDao members, long pid, long groupId, ContactRelatedType type) throws Exception {
        ContactGroup cg = new ContactGroup();
        cg.contactServerId = pid;
        cg.relatedSId = groupId;
        cg.type = type;
        // joinTime is the local time of this save.
        cg.joinTime = System.currentTimeMillis();
        members.insertContactGroup(cg);
    }
}
