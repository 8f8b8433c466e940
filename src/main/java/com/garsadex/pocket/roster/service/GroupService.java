/*
 * Reads groups and departments from the local database and refreshes them from the server.
 * syncGroups is the shared core: it sends one fetch, waits up to 30 seconds on a latch, saves each
 * returned group on the calling thread, and replaces the group's member links when the server sent
 * member IDs. fetchGroup and loadGroups run that work on a new thread when called from the Android
 * main thread and inline otherwise, so off the main thread the callback has already fired by the
 * time they return. Dismiss and save go through ContactNetService and update the local copy only
 * after the server reports success.
 */
package com.garsadex.pocket.roster.service;

import android.os.Looper;

import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.net.GroupSaveRequest;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.ContactRelatedType;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 群组与部门: 本地查询, 以及从服务端同步到本地
 */
public class GroupService {

    private static final String TAG = "GroupService";

    /**
     * 本地的群组(部门), 没有时返回 null
     */
    public Group getGroup(long serverId) {
        try {
            return GroupManager.dao.getGroup(serverId);
        } catch (SQLException e) {
            AppLogger.error(TAG, e);
            return null;
        }
    }

    /**
     * 从服务端取群组最新的资料和成员并存入本地; 结果的 data 为存好的群组。
     * 在主线程上调用时异步进行, 否则完成后才返回
     */
    public void fetchGroup(long serverId, final ResultCallback callback) {
        final Set<Long> ids = Collections.singleton(serverId);
        // Comparing loopers tells whether the caller is on the main thread, where the blocking
        // wait must not run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deliverFirst(syncGroups(ids), callback);
                }
            }, "group-fetch").start();
        } else {
            deliverFirst(syncGroups(ids), callback);
        }
    }

    /**
     * 同 fetchGroup, 按群组的服务端ID
     */
    public void syncGroup(Group group, ResultCallback callback) {
        // Only the server ID of the passed group is used; the object itself is not updated.
        fetchGroup(group.serverId, callback);
    }

    /**
     * 取一批群组: 本地缺少的先从服务端同步; 结果的 list 为找到的群组(不含已删除的)。
     * 在主线程上调用时异步进行, 否则完成后才返回
     */
    public void loadGroups(Collection<Long> serverIds, final ResultCallback callback) {
        // Copying into a set makes duplicate IDs count once and lets a null collection act as
        // empty.
        final Set<Long> ids = new HashSet<Long>(serverIds == null ? Collections.<Long>emptySet() : serverIds);
        Runnable work = new Runnable() {
            @Override
            public void run() {
                ResultCallback.CallbackResult<Group> result = new ResultCallback.CallbackResult<Group>();
                try {
                    List<Group> local = GroupManager.dao.queryGroupsByIds(ids);
                    // Compares counts only, and any shortfall fetches the full ID set again; for
                    // example, IDs {10,11} with only 10 held locally sends both to the server.
                    if (local.size() < ids.size()) {
                        ResultCallback.CallbackResult<Group> synced = syncGroups(ids);
                        if (synced.isError) {
                            result.isError = true;
                            result.errorCode = synced.errorCode;
                        }
                        // The database is read again even if the sync failed, so the result may
                        // hold groups and an error code together.
                        local = GroupManager.dao.queryGroupsByIds(ids);
                    }
                    result.list = local;
                } catch (SQLException e) {
                    AppLogger.error(TAG, e);
                    result.isError = true;
                    result.errorCode = -1;
                }
                callback.onResult(result);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(work, "group-load").start();
        } else {
            work.run();
        }
    }

    /**
     * Turns a list result into a single-group result: the first group becomes data, and a
     * successful but empty answer is reported as an error.
     */
    private static void deliverFirst(ResultCallback.CallbackResult<Group> synced, ResultCallback callback) {
        ResultCallback.CallbackResult<Group> result = new ResultCallback.CallbackResult<Group>();
        result.isError = synced.isError;
        result.errorCode = synced.errorCode;
        if (!synced.isError) {
            if (synced.list == null || synced.list.isEmpty()) {
                result.isError = true;
            } else {
                result.data = synced.list.get(0);
            }
        }
        callback.onResult(result);
    }

    /**
     * 从服务端取群组并存入本地, 成员关系整体替换(等待完成)。在调用线程上存入: 调用方可能正在数据库事务中(如批量保存收到的消息)
     */
    private static ResultCallback.CallbackResult<Group> syncGroups(Set<Long> ids) {
        final ResultCallback.CallbackResult<Group> out = new ResultCallback.CallbackResult<Group>();
        out.list = new ArrayList<Group>();
        // The latch hands the network answer from the callback thread to this waiting thread;
        // countDown comes after add, so index 0 exists whenever await returns true.
        final CountDownLatch done = new CountDownLatch(1);
        final List<ResultCallback.CallbackResult<?>> answer = new ArrayList<ResultCallback.CallbackResult<?>>();
        ContactNetService.fetchGroups(ids, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                answer.add(result);
                done.countDown();
            }
        });
        try {
            // A timeout and an interrupt both report errorCode -1 with an empty list.
            if (!done.await(30, TimeUnit.SECONDS)) {
                out.isError = true;
                out.errorCode = -1;
            } else if (answer.get(0).isError) {
                out.isError = true;
                out.errorCode = answer.get(0).errorCode;
            } else if (answer.get(0).list != null) {
                GroupMemberDao members = new GroupMemberDao();
                for (Object item : answer.get(0).list) {
                    // From here on, the group returned by saveGroup is used rather than the
                    // fetched object.
                    Group g = GroupManager.dao.saveGroup((Group) item);
                    // A null memberIds leaves the existing member links untouched, while an empty
                    // list deletes them all and inserts none.
                    if (g.memberIds != null) {
                        members.deleteByGroup(g.serverId);
                        for (Long pid : g.memberIds) {
                            ContactGroup cg = new ContactGroup();
                            cg.contactServerId = pid;
                            cg.relatedSId = g.serverId;
                            // The link type follows the group type: ORGAN gives Related_Organ, and
                            // every other type, including a null type, gives Related_Group.
                            cg.type = g.type == GroupType.ORGAN ? ContactRelatedType.Related_Organ
                                    : ContactRelatedType.Related_Group;
                            members.insertContactGroup(cg);
                        }
                    }
                    // A SQLException partway through leaves the earlier groups saved and listed
                    // while the result reports -1.
                    out.list.add(g);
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
        return out;
    }

    /**
     * 在服务端解散群组, 成功后本地标为已删除; 结果的 data 为 1
     */
    public void dismissGroup(final Group group, final ResultCallback callback) {
        ContactNetService.dismissGroup(group.serverId, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                // Only on success is the local group marked deleted and its member links removed;
                // the passed object is changed in place.
                if (!result.isError) {
                    group.isDelete = IsDelete.YES;
                    try {
                        GroupManager.dao.saveGroup(group);
                        new GroupMemberDao().deleteByGroup(group.serverId);
                    } catch (SQLException e) {
                        AppLogger.error(TAG, e);
                    }
                }
                // The server's result is passed on unchanged, even when the local save throws.
                callback.onResult(result);
            }
        });
    }

    /**
     * 在后台线程上提交部门的修改; 成功后从服务端重新取涉及的部门(含上级部门)存入本地, 再回调服务端的结果
     */
    public void saveGroups(final Collection<GroupSaveRequest> requests, final ResultCallback callback) {
        // The follow-up syncs run inside the saveDepts callback and block it for up to 30 seconds
        // each.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContactNetService.saveDepts(requests, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (!result.isError) {
                            Set<Long> ids = new HashSet<Long>();
                            for (GroupSaveRequest r : requests) {
                                // Collects the edited departments and their parents; IDs of 0 or
                                // below, such as a department not yet created, are skipped.
                                if (r.group.serverId > 0) {
                                    ids.add(r.group.serverId);
                                }
                                if (r.group.pid > 0) {
                                    ids.add(r.group.pid);
                                }
                            }
                            if (!ids.isEmpty()) {
                                // new departments are known by their ids only through the parent
                                ResultCallback.CallbackResult<Group> synced = syncGroups(ids);
                                // Sub-department IDs listed in the refetched groups' blobs, minus
                                // those just synced, are fetched in a second round; for example,
                                // parent 5 listing [7, 8] where 7 was edited fetches only 8.
                                Set<Long> subs = new HashSet<Long>();
                                for (Object o : synced.list) {
                                    Group g = (Group) o;
                                    if (g.groupBlob != null) {
                                        subs.addAll(g.groupBlob.gSIds);
                                    }
                                }
                                subs.removeAll(ids);
                                if (!subs.isEmpty()) {
                                    syncGroups(subs);
                                }
                            }
                        }
                        // The callback gets the result of saveDepts itself; errors from the
                        // follow-up syncs are not reported.
                        callback.onResult(result);
                    }
                });
            }
        }, "group-save").start();
    }
}
