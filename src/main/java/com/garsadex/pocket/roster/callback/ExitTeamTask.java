/*
 * Manages group membership: it reads local members, refreshes a group through
 * GroupService.fetchGroup, and adds or removes members. Every membership change goes through
 * changeMembers. That method refetches the group, merges the requested ids into the server's
 * member list, and saves the result through GroupManager.saveMembers, which also rebuilds the
 * local member rows. exitTeam builds a removal on top of this, and exitTeams repeats the current
 * user's exit for a set of groups. Results arrive through ResultCallback, and error codes are
 * passed through from the server calls.
 */
package com.garsadex.pocket.roster.callback;

import android.os.Looper;

import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.GroupService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 群组(团队、讨论组)成员: 本地成员、从服务端刷新、加人、退出或移出。
 * 刷新在主线程上调用时异步进行, 否则完成后才返回; 加人、移人的结果在回调中
 */
public class ExitTeamTask {

    private static final String TAG = "ExitTeamTask";

    /**
     * 本地记录的在职成员
     */
    public List<Contact> getMembers(long groupId) {
        try {
            // A database error is logged and returns an empty list, so callers cannot tell it
            // apart from a group with no active members.
            return new GroupMemberDao().getMembers(groupId);
        } catch (SQLException e) {
            AppLogger.error(TAG, e);
            return new ArrayList<Contact>();
        }
    }

    /**
     * 从服务端刷新群组资料和成员
     */
    public void execute(Group group) {
        // A failed refresh is only logged, and nothing is reported back to the caller.
        new GroupService().fetchGroup(group.serverId, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (result.isError) {
                    AppLogger.warn(TAG, "refresh group failed: " + result.errorCode);
                }
            }
        });
    }

    /**
     * 从服务端刷新群组后, 结果的 list 为它的在职成员
     */
    public void execute(final Long groupId, final ResultCallback callback) {
        new GroupService().fetchGroup(groupId, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                // Rebuilds the result with Contact as its type, keeping the error flag and code
                // from the refresh.
                ResultCallback.CallbackResult<Contact> out = new ResultCallback.CallbackResult<Contact>();
                out.isError = result.isError;
                out.errorCode = result.errorCode;
                if (!result.isError) {
                    // Members are read from the local tables only when the refresh succeeded. On
                    // an error, list is left unset.
                    out.list = getMembers(groupId);
                }
                callback.onResult(out);
            }
        });
    }

    /**
     * 把 added 中的人加入、removed 中的人移出它们所属的群组; 结果的 data 为新的成员数
     */
    public void execute(List<ContactGroup> added, List<ContactGroup> removed, ResultCallback callback) throws SQLException {
        Group group = null;
        Set<Long> add = new LinkedHashSet<Long>();
        Set<Long> remove = new LinkedHashSet<Long>();
        if (added != null) {
            for (ContactGroup cg : added) {
                // The first non-null relatedGroup, from added and then from removed, names the
                // group for every change. The relatedGroup of later entries is not checked.
                group = group == null ? cg.relatedGroup : group;
                // Uses the attached contact's server id when there is one, otherwise
                // contactServerId. The set drops duplicates.
                add.add(cg.contact != null ? cg.contact.serverId : cg.contactServerId);
            }
        }
        if (removed != null) {
            for (ContactGroup cg : removed) {
                group = group == null ? cg.relatedGroup : group;
                remove.add(cg.contact != null ? cg.contact.serverId : cg.contactServerId);
            }
        }
        // When no group is found, no request is made, and the callback gets a result with only
        // isError set.
        if (group == null) {
            ResultCallback.CallbackResult<Integer> result = new ResultCallback.CallbackResult<Integer>();
            result.isError = true;
            callback.onResult(result);
            return;
        }
        changeMembers(group, add, remove, callback);
    }

    /**
     * 把 contact 移出群组(contact 为自己时即退出, 之后本地不再显示该群组); 成功时结果的 data 为 1
     */
    public void exitTeam(final Contact contact, final Group group, final ResultCallback callback) throws SQLException {
        Set<Long> remove = new LinkedHashSet<Long>();
        remove.add(contact.serverId);
        changeMembers(group, new LinkedHashSet<Long>(), remove, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                ResultCallback.CallbackResult<Integer> out = new ResultCallback.CallbackResult<Integer>();
                out.isError = result.isError;
                out.errorCode = result.errorCode;
                if (!result.isError) {
                    // data is 1 on any success, not the new member count from changeMembers.
                    out.data = 1;
                    // Self-exit is detected by comparing with the current user id. The local group
                    // is then saved with isDelete set. A failed save is only logged, and the
                    // result still reports success.
                    if (contact.serverId == MoaApplication.getInstance().getCurrentUserId()) {
                        group.isDelete = IsDelete.YES;
                        try {
                            GroupManager.dao.saveGroup(group);
                        } catch (SQLException e) {
                            AppLogger.error(TAG, e);
                        }
                    }
                }
                callback.onResult(out);
            }
        });
    }

    /**
     * 在当前线程从服务端刷新群组, 返回本地记录的在职成员(刷新失败时为刷新前的)
     */
    public List<Contact> execute(long groupId) {
        new GroupService().fetchGroup(groupId, new ResultCallback() {
            @Override
            public <T> void onResult(CallbackResult<T> result) {
                if (result.isError) {
                    AppLogger.warn(TAG, "refresh group failed: " + result.errorCode);
                }
            }
        });
        return getMembers(groupId);
    }

    /**
     * 自己退出各群组(如取消订阅的订阅号); clearMessages 为 true 时同时清掉这些群的本地消息
     */
    public void exitTeams(Set<Long> groupServerIds, final boolean clearMessages) {
        Contact self = MoaApplication.getInstance().getCurrentContact();
        if (self == null || groupServerIds == null) {
            return;
        }
        try {
            for (final Long id : groupServerIds) {
                Group group = GroupManager.dao.getGroup(id);
                // A group with no local row gets a stub that holds only the server id. Once the
                // exit succeeds, exitTeam saves that stub locally, marked deleted.
                if (group == null) {
                    group = new Group();
                    group.serverId = id;
                }
                exitTeam(self, group, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        if (result.isError) {
                            AppLogger.warn(TAG, "exit group failed: " + result.errorCode);
                        } else if (clearMessages) {
                            try {
                                // Messages are cleared one group at a time, and only after that
                                // group's exit succeeded. A failure here is logged and does not
                                // affect the other groups.
                                GroupChatMessageDao.GroupMessageCounter.deleteGroups(Collections.singleton(id));
                            } catch (Exception e) {
                                AppLogger.warn(TAG, "clear group messages failed: " + e);
                            }
                        }
                    }
                });
            }
        } catch (SQLException e) {
            // A database error while reading a local group stops the loop, so the later ids are
            // not exited.
            AppLogger.error(TAG, e);
        }
    }

    /**
     * 以服务端当前的成员为准加人、移人, 再把新的成员保存到服务端和本地
     */
    private void changeMembers(final Group group, final Set<Long> add, final Set<Long> remove, final ResultCallback callback) {
        // The work refetches the group first, so changes apply to the server's current members
        // rather than a local list.
        Runnable work = new Runnable() {
            @Override
            public void run() {
                final ResultCallback.CallbackResult<Integer> out = new ResultCallback.CallbackResult<Integer>();
                // A one-slot array lets the fetch callback hand back the group. out is shared by
                // both callbacks and carries the final result.
                final Group[] latest = {null};
                new GroupService().fetchGroup(group.serverId, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        out.isError = result.isError;
                        out.errorCode = result.errorCode;
                        latest[0] = (Group) result.data;
                    }
                });
                // Both fields are checked right after fetchGroup returns. If its callback has not
                // run by then, latest[0] is still null and the change ends as an error.
                if (out.isError || latest[0] == null) {
                    out.isError = true;
                    callback.onResult(out);
                    return;
                }
                Group target = latest[0];
                Set<Long> ids = new LinkedHashSet<Long>();
                if (target.memberIds != null) {
                    ids.addAll(target.memberIds);
                }
                ids.addAll(add);
                // Adding runs first and removing second, so an id in both sets ends up removed.
                // For example, server members [1, 2, 3] with add {4} and remove {2, 4} give [1,
                // 3].
                ids.removeAll(remove);
                target.memberIds = new ArrayList<Long>(ids);
                GroupManager.dao.saveMembers(target, new ResultCallback() {
                    @Override
                    public <T> void onResult(CallbackResult<T> result) {
                        out.isError = result.isError;
                        out.errorCode = result.errorCode;
                        if (!result.isError) {
                            Group saved = (Group) result.data;
                            // The caller's group object gets the new member count, which is also
                            // the result data.
                            group.memberCount = saved.memberCount;
                            out.data = saved.memberCount;
                        }
                        callback.onResult(out);
                    }
                });
            }
        };
        // On the main looper the work, including the network fetch, moves to a new thread, and its
        // callbacks then run on that thread. On any other thread the work runs inline on the
        // caller's thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(work, "group-members").start();
        } else {
            work.run();
        }
    }
}
